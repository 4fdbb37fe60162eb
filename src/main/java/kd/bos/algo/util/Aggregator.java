/*
 * Tells whether a function name is one of five built-in aggregates; lower-casing first means SUM
 * and sum both match.
 */
package kd.bos.algo.util;

public class Aggregator {

	public static boolean isAggregator(String name) {
		switch (name.toLowerCase()) {
		case "count":
		case "sum":
		case "max":
		case "min":
		case "avg":
			return true;
		default:
			return false;
		}
	}
}
