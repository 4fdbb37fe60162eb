package kd.bos.algo.util.resource;

/**
 * Reference counted: the last close() calls realClose().
 */
public abstract class Resource {

	private int references;

	public synchronized void refer() {
		references++;
	}

	public synchronized void close() {
		if (--references == 0) {
			realClose();
		}
	}

	public abstract void realClose();
}
