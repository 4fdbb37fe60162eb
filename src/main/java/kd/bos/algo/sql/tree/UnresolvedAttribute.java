/*
 * A column reference by name: it prints the name, takes its type from the row metadata, and
 * compiles to a Calc that reads that field from the current row.
 */
package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A field of the row.
 */
public class UnresolvedAttribute extends Expr {

	private final String name;

	public UnresolvedAttribute(String name) {
		this.name = name;
	}

	@Override
	public String sql() {
		return name;
	}

	@Override
	public DataType getDataType(RowMeta rowMeta) {
		return rowMeta.getField(name).getDataType();
	}

	@Override
	public Calc compile(CompileContext context) {
		// The field index is resolved once at compile time, so each row is read by position;
		// preRow is ignored.
		int index = context.getRowMeta().getFieldIndex(name);
		return (row, preRow) -> row.get(index);
	}
}
