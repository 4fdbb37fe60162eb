/*
 * One select-list entry: an expression with an optional alias, printed with AS only when the alias
 * is present.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

public class SingleColumn extends SelectItem {

	private final Expr expression;
	private final String alias;

	public SingleColumn(Expr expression, String alias) {
		this.expression = expression;
		this.alias = alias;
	}

	public Expr getExpression() {
		return expression;
	}

	public Optional<String> getAlias() {
		return Optional.ofNullable(alias);
	}

	@Override
	public String sql() {
		// For expression sum(amount) with alias total, this prints sum(amount) AS total; a null
		// alias prints sum(amount) alone.
		return alias == null ? expression.sql() : expression.sql() + " AS " + alias;
	}
}
