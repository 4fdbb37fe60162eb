/*
 * Unchecked error of the data set code; wrap returns an existing AlgoException unchanged rather
 * than nesting it, and wraps anything else.
 */
package kd.bos.algo;

public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(Throwable cause) {
		super(cause);
	}

	public static AlgoException wrap(Throwable t) {
		return t instanceof AlgoException ? (AlgoException) t : new AlgoException(t);
	}
}
