package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public abstract class Expr extends Node {

	protected Expr(Node... children) {
		super(children);
	}

	public abstract DataType getDataType(RowMeta rowMeta);

	public abstract Calc compile(CompileContext context);

	/**
	 * How tightly the operator binds in sql(): 1 OR, 2 AND, 3 NOT, 4 comparison, 5 + -, 6 * / %, 7 unary minus.
	 */
	int precedence() {
		return 9;
	}

	static String sql(Expr e, int min) {
		return e.precedence() < min ? "(" + e.sql() + ")" : e.sql();
	}
}
