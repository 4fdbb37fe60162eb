/*
 * Registry of custom aggregate functions by name; names are lower-cased on add and on lookup, so
 * "MyAgg" and "myagg" are one key, and a second add under that key replaces the first.
 */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

public class SqlHint {

	private Map<String, CustomAggFunction<?>> aggFunctions = new HashMap<>();

	public void addAggFunction(String name, CustomAggFunction<?> func) {
		aggFunctions.put(name.toLowerCase(), func);
	}

	public CustomAggFunction<?> getAggFunction(String name) {
		return aggFunctions.get(name.toLowerCase());
	}

	public boolean containsAggFunction(String name) {
		return aggFunctions.containsKey(name.toLowerCase());
	}
}
