/*
 * A constant: every row computes the same value, and sql() prints it in a form the parser reads
 * back.
 */
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Literal extends Expr {

	private final Object value;

	public Literal(Object value) {
		this.value = value;
	}

	@Override
	public String sql() {
		if (value instanceof String) {
			// Quotes are doubled, so it's prints as 'it''s'.
			return "'" + ((String) value).replace("'", "''") + "'";
		}
		if (value instanceof BigDecimal) {
			// toPlainString avoids exponent form, printing 1E+3 as 1000.
			return ((BigDecimal) value).toPlainString();
		}
		// Upper-casing turns Boolean true into TRUE and leaves digits unchanged.
		return value == null ? "NULL" : value.toString().toUpperCase();
	}

	@Override
	public DataType getDataType(RowMeta rowMeta) {
		// Integer, Long, BigDecimal, String and Boolean values are named like their types.
		return value == null ? DataType.StringType : DataType.valueOf(value.getClass().getSimpleName() + "Type");
	}

	@Override
	public Calc compile(CompileContext context) {
		return (row, preRow) -> value;
	}
}
