/*
 * Counts the hybrid hash joiners registered on it. Registering the same joiner twice counts it
 * once, and register and unregister both ignore null.
 */
package kd.bos.algo.env;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.dataset.join.HHJMemCache;
import kd.bos.algo.dataset.join.hhj.HybridHashJoiner;

/**
 * One per thread; the hash-join memory cache is shared by all threads.
 */
public class Environment {

	/**
	 * Static, so every Environment returns the same cache.
	 */
	private static final HHJMemCache hhjMemCache = new HHJMemCache();

	private Set<HybridHashJoiner> joiners = new HashSet<>();

	public HHJMemCache getHHJMemCache() {
		return hhjMemCache;
	}

	public void registerHybridHashJoiner(HybridHashJoiner joiner) {
		if (joiner != null) {
			joiners.add(joiner);
		}
	}

	public void unregisterHybridHashJoiner(HybridHashJoiner joiner) {
		if (joiner != null) {
			joiners.remove(joiner);
		}
	}

	public int getHhjCount() {
		return joiners.size();
	}
}
