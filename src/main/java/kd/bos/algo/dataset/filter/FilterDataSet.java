/*
 * Filter node: compiles the condition once against the input's fields, then streams the input and
 * passes on only the rows that match; its fields are the input's own.
 */
package kd.bos.algo.dataset.filter;

import com.google.common.collect.Iterators;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * Keeps the rows whose condition is TRUE.
 */
public class FilterDataSet extends AbstractDataSet {

	private final Calc condition;

	public FilterDataSet(AbstractDataSet input, Expr condition) {
		super("Filter", input);
		this.condition = condition.compile(new CompileContext(input.getRowMeta(), null));
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		return InnerRowIterator
				.wrapper(Iterators.filter(getInput(0).innerIterator(), row -> Boolean.TRUE.equals(condition.execute(row, null))));
	}

	@Override
	protected void realClose() {
	}
}
