/*
 * One ORDER BY key: an expression and a direction, always printed with an explicit ASC or DESC
 * suffix.
 */
package kd.bos.algo.sql.tree;

public class SortItem extends Node {

	private final Expr expr;
	private final boolean asc;

	public SortItem(Expr expr, boolean asc) {
		this.expr = expr;
		this.asc = asc;
	}

	@Override
	public String sql() {
		return expr.sql() + (asc ? " ASC" : " DESC");
	}
}
