/*
 * Returns the input's rows from position start on, at most length of them.
 */
package kd.bos.algo.dataset.limit;

import java.util.Iterator;

import com.google.common.collect.Iterators;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Skips start rows and keeps the next length.
 */
public class LimitDataSet extends AbstractDataSet {

	private final int start;
	private final int length;

	public LimitDataSet(AbstractDataSet input, int start, int length) {
		super("Limit", input);
		this.start = start;
		this.length = length;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		Iterator<Row> iter = getInput(0).innerIterator();
		// Rows are skipped when the iterator is made. With start 2 and length 3 over ten rows, the
		// result is the third to fifth rows, and fewer than start rows leave it empty.
		Iterators.advance(iter, start);
		return InnerRowIterator.wrapper(Iterators.limit(iter, length));
	}

	@Override
	protected void realClose() {
	}
}
