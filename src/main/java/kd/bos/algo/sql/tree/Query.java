/*
 * Wraps a query body as a statement, and its SQL text is exactly the body's text.
 */
package kd.bos.algo.sql.tree;

public class Query extends Statement {

	private final QueryBody queryBody;

	public Query(QueryBody queryBody) {
		this.queryBody = queryBody;
	}

	public QueryBody getQueryBody() {
		return queryBody;
	}

	@Override
	public String sql() {
		return queryBody.sql();
	}
}
