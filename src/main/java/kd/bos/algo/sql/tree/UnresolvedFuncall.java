/*
 * A function call node that can only print itself. Typing or compiling it throws AlgoException
 * naming the function, so a call must be handled before either step.
 */
package kd.bos.algo.sql.tree;

import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * A call name(args); only aggregates are known (by SqlDataSet), so it cannot be typed or compiled.
 */
public class UnresolvedFuncall extends Expr {

	private final String name;

	public UnresolvedFuncall(String name, List<Node> args) {
		// The arguments become the node's children, which sql() prints through getChildren(), as
		// in count(amount).
		super(args.toArray(new Node[0]));
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String sql() {
		return name + "(" + join(getChildren()) + ")";
	}

	@Override
	public DataType getDataType(RowMeta rowMeta) {
		// SqlDataSetTest expects this message for select upper(name).
		throw new AlgoException("Not support function: " + name);
	}

	@Override
	public Calc compile(CompileContext context) {
		throw new AlgoException("Not support function: " + name);
	}
}
