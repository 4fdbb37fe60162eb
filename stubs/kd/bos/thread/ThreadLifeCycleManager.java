package kd.bos.thread;

/**
 * Stand-in for the platform's thread life-cycle manager, which is not part of this library: the
 * runnable is handed back as it is.
 */
public class ThreadLifeCycleManager {

	public static Runnable wrapRunnable(Runnable r) {
		return r;
	}
}
