/*
 * Names an expression and fixes its type. compile() returns the child's calculation, but
 * getDataType returns the type given at construction whatever the row meta, and sql() appends AS
 * and the alias.
 */
package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

public class Alias extends Expr {

	private final Expr child;
	private final String alias;
	private final DataType dataType;

	public Alias(Expr child, String alias, DataType dataType) {
		super(child);
		this.child = child;
		this.alias = alias;
		this.dataType = dataType;
	}

	public String getAlias() {
		return alias;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public DataType getDataType(RowMeta rowMeta) {
		return dataType;
	}

	@Override
	public Calc compile(CompileContext context) {
		return child.compile(context);
	}

	@Override
	public String sql() {
		return child.sql() + " AS " + alias;
	}
}
