/*
 * Lets a store report whether it can be copied, and return a copy.
 */
package kd.bos.algo.dataset.store;

public interface CopyFeature {

	Store copy();

	boolean isCopyable();
}
