/*
 * Gives each thread its own context, made on that thread's first getCurrent(), holding an
 * Environment and a set of stores. Adding a store twice keeps it once.
 */
package kd.bos.algo.env;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.dataset.store.Store;

public class ThreadContext {

	private static final ThreadLocal<ThreadContext> current = ThreadLocal.withInitial(ThreadContext::new);

	private Environment environment = new Environment();
	private Set<Store> stores = new HashSet<>();

	public static ThreadContext getCurrent() {
		return current.get();
	}

	public Environment getEnvironment() {
		return environment;
	}

	public void addStore(Store store) {
		stores.add(store);
	}

	public void removeStore(Store store) {
		stores.remove(store);
	}
}
