/*
 * One sort key: a field name or expression, with its direction, where true means ascending.
 */
package kd.bos.algo.dataset;

public class OrderItem {

	public final String expr;
	public final boolean asc;

	public OrderItem(String expr, boolean asc) {
		this.expr = expr;
		this.asc = asc;
	}
}
