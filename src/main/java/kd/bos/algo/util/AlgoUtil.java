/*
 * Compares numbers of mixed boxed types by value, widening both to the most precise type present.
 */
package kd.bos.algo.util;

import java.math.BigDecimal;

public class AlgoUtil {

	/**
	 * Compares two of Integer, Long, Double and BigDecimal by value.
	 */
	public static int compareNumber(Number n1, Number n2) {
		// If either side is a BigDecimal, both become BigDecimal, and compareTo ignores scale, so
		// Integer 1 and BigDecimal 1.00 compare equal.
		if (n1 instanceof BigDecimal || n2 instanceof BigDecimal) {
			return toBigDecimal(n1).compareTo(toBigDecimal(n2));
		}
		// Otherwise a Double on either side makes both compare as doubles, so Long 3 against
		// Double 2.5 gives 1.
		if (n1 instanceof Double || n2 instanceof Double) {
			return Double.compare(n1.doubleValue(), n2.doubleValue());
		}
		// Otherwise both compare as longs, which is exact for Integer and Long.
		return Long.compare(n1.longValue(), n2.longValue());
	}

	private static BigDecimal toBigDecimal(Number n) {
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		// BigDecimal.valueOf(double) goes through the double's string form, so 0.1 becomes 0.1
		// rather than its long binary expansion.
		return n instanceof Double ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
	}
}
