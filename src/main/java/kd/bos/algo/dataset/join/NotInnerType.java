package kd.bos.algo.dataset.join;

/**
 * Outter keeps unmatched driving rows, Inner the unmatched probe rows, Both keeps both.
 */
public enum NotInnerType {
	Outter, Inner, Both
}
