/*
 * Represents a one-operand operator in the expression tree. It prints itself with its child placed
 * by precedence, reports its result type, and compiles into a Calc that evaluates the child once
 * per row and applies the operator.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Unary minus, NOT, IS NULL or IS NOT NULL.
 */
public class UnaryExpr extends Expr {

	private final String op;
	private final Expr child;

	public UnaryExpr(String op, Expr child) {
		super(child);
		this.op = op;
		this.child = child;
	}

	@Override
	int precedence() {
		// Minus binds tightest (7), NOT loosest (3), and every other op, meaning the IS forms,
		// takes 4.
		return op.equals("-") ? 7 : op.equals("NOT") ? 3 : 4;
	}

	@Override
	public String sql() {
		// The IS forms are postfix, as in name IS NULL; minus and NOT are prefix, as in -id or NOT
		// x.
		return op.startsWith("IS") ? sql(child, 4) + " " + op : (op.equals("-") ? "-" : "NOT ") + sql(child, precedence());
	}

	@Override
	public DataType getDataType(RowMeta rowMeta) {
		// Minus keeps the child's type; NOT and both IS forms yield booleans.
		return op.equals("-") ? child.getDataType(rowMeta) : DataType.BooleanType;
	}

	@Override
	public Calc compile(CompileContext context) {
		// The child is compiled once here, outside the lambda, so each row only runs the compiled
		// child.
		Calc c = child.compile(context);
		return (row, preRow) -> {
			Object v = c.execute(row, preRow);
			if (op.startsWith("IS")) {
				// IS NULL is true for null and IS NOT NULL for non-null; this runs before the null
				// check, so the IS forms never yield null.
				return (v == null) == op.equals("IS NULL");
			}
			if (v == null) {
				// For minus and NOT, a null input gives a null result.
				return null;
			}
			if (op.equals("NOT")) {
				// The value must be a Boolean here, or the cast throws ClassCastException.
				return !(Boolean) v;
			}
			// Negates by runtime class; any value that is not a BigDecimal, Double or Long is cast
			// to Integer.
			return v instanceof BigDecimal ? ((BigDecimal) v).negate() : v instanceof Double ? (Object) (-(Double) v)
					: v instanceof Long ? (Object) (-(Long) v) : (Object) (-(Integer) v);
		};
	}
}
