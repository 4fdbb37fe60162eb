/*
 * Holds the clauses of one SELECT query and prints them back as SQL. Only the select list is
 * required. Where, group by, having, order by and limit may each be null: the getters wrap them in
 * Optional, and sql() drops any null clause through part().
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

public class QuerySpecification extends QueryBody {

	private final Select select;
	private final Expr where;
	private final GroupBy groupBy;
	private final Expr having;
	private final OrderBy orderBy;
	private final Limit limit;

	public QuerySpecification(Select select, Expr where, GroupBy groupBy, Expr having, OrderBy orderBy, Limit limit) {
		this.select = select;
		this.where = where;
		this.groupBy = groupBy;
		this.having = having;
		this.orderBy = orderBy;
		this.limit = limit;
	}

	public Select getSelect() {
		return select;
	}

	public Optional<Expr> getWhere() {
		return Optional.ofNullable(where);
	}

	public Optional<GroupBy> getGroupBy() {
		return Optional.ofNullable(groupBy);
	}

	public Optional<Expr> getHaving() {
		return Optional.ofNullable(having);
	}

	public Optional<OrderBy> getOrderBy() {
		return Optional.ofNullable(orderBy);
	}

	public Optional<Limit> getLimit() {
		return Optional.ofNullable(limit);
	}

	@Override
	public String sql() {
		// Clauses print in fixed SQL order. With only select and limit set, the result is
		// select.sql() + " " + limit.sql().
		return select.sql() + part(" WHERE ", where) + part(" ", groupBy) + part(" HAVING ", having) + part(" ", orderBy)
				+ part(" ", limit);
	}

	/**
	 * Returns the prefix followed by the node's SQL, or an empty string when the node is null, so
	 * an absent clause adds no stray spaces.
	 */
	private static String part(String prefix, Node node) {
		return node == null ? "" : prefix + node.sql();
	}
}
