package kd.bos.algo.sql.tree;

import java.util.List;

/**
 * Its children are the GROUP BY expressions.
 */
public class GroupingElement extends Node {

	public GroupingElement(List<Expr> exprs) {
		super(exprs.toArray(new Node[0]));
	}

	@Override
	public String sql() {
		return join(getChildren());
	}
}
