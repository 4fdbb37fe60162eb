/*
 * Holds one binary operator over two expressions, prints it back with only the needed parentheses,
 * derives its result type and compiles it into a row calculation. compile() fixes the result type
 * from the context's row meta before any row is read.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.AlgoUtil;

/**
 * OR, AND, a comparison or an arithmetic operator. A true side makes OR true and a false side makes
 * AND false; else a null operand gives null.
 */
public class BinaryExpr extends Expr {

	private final String op;
	private final Expr left;
	private final Expr right;

	public BinaryExpr(String op, Expr left, Expr right) {
		super(left, right);
		// != becomes <> and words are upper-cased, so or becomes OR and the switches below see one
		// spelling.
		this.op = op.equals("!=") ? "<>" : op.toUpperCase();
		this.left = left;
		this.right = right;
	}

	@Override
	int precedence() {
		switch (op) {
		case "OR":
			return 1;
		case "AND":
			return 2;
		case "+":
		case "-":
			return 5;
		case "*":
		case "/":
		case "%":
			return 6;
		default:
			return 4;
		}
	}

	@Override
	public String sql() {
		// The right side needs a tighter operator than this one. So (a - b) - c prints as a - b -
		// c, while a - (b - c) keeps its parentheses, matching left-to-right parsing.
		return sql(left, precedence()) + " " + op + " " + sql(right, precedence() + 1);
	}

	@Override
	public DataType getDataType(RowMeta rowMeta) {
		if (precedence() < 5) {
			return DataType.BooleanType;
		}
		DataType l = left.getDataType(rowMeta), r = right.getDataType(rowMeta);
		// Double wins over BigDecimal, which wins over Long; otherwise the type is Integer. So
		// Integer + Long gives Long, Long + BigDecimal gives BigDecimal, and BigDecimal * Double
		// gives Double.
		for (DataType t : new DataType[] { DataType.DoubleType, DataType.BigDecimalType, DataType.LongType }) {
			if (l == t || r == t) {
				return t;
			}
		}
		return DataType.IntegerType;
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc l = left.compile(context), r = right.compile(context);
		DataType type = getDataType(context.getRowMeta());
		Boolean decisive = op.equals("OR") ? Boolean.TRUE : op.equals("AND") ? Boolean.FALSE : null;
		return (row, preRow) -> {
			Object a = l.execute(row, preRow), b = r.execute(row, preRow);
			// Both sides are executed first. null OR true gives true and null AND false gives
			// false, while null AND true gives null.
			if (decisive != null && (decisive.equals(a) || decisive.equals(b))) {
				return decisive;
			}
			return a == null || b == null ? null : eval(type, a, b);
		};
	}

	private Object eval(DataType type, Object a, Object b) {
		switch (op) {
		case "OR":
			return (Boolean) a || (Boolean) b;
		case "AND":
			return (Boolean) a && (Boolean) b;
		case "=":
			return compare(a, b) == 0;
		case "<>":
			return compare(a, b) != 0;
		case "<":
			return compare(a, b) < 0;
		case "<=":
			return compare(a, b) <= 0;
		case ">":
			return compare(a, b) > 0;
		case ">=":
			return compare(a, b) >= 0;
		}
		if (type == DataType.DoubleType) {
			double x = ((Number) a).doubleValue(), y = ((Number) b).doubleValue();
			switch (op) {
			case "+":
				return x + y;
			case "-":
				return x - y;
			case "*":
				return x * y;
			case "/":
				return x / y;
			default:
				return x % y;
			}
		}
		BigDecimal x = new BigDecimal(a.toString()), y = new BigDecimal(b.toString()), v;
		switch (op) {
		case "+":
			v = x.add(y);
			break;
		case "-":
			v = x.subtract(y);
			break;
		case "*":
			v = x.multiply(y);
			break;
		case "/":
			// Integer and Long division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3.
			// BigDecimal division keeps 34 digits. On this path a zero divisor throws
			// ArithmeticException, unlike the double path.
			v = type == DataType.BigDecimalType ? x.divide(y, MathContext.DECIMAL128) : x.divideToIntegralValue(y);
			break;
		default:
			v = x.remainder(y);
		}
		return type == DataType.IntegerType ? (Object) v.intValue() : type == DataType.LongType ? (Object) v.longValue() : v;
	}

	/**
	 * Numbers by value, other values by compareTo.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		return a instanceof Number && b instanceof Number ? AlgoUtil.compareNumber((Number) a, (Number) b) : ((Comparable) a).compareTo(b);
	}
}
