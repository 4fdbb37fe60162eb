/*
 * Leaf node over executors the caller supplies: its meta is fixed at construction, and each read
 * creates a new row iterator over the same executors.
 */
package kd.bos.algo.dataset.input;

import kd.bos.algo.InputExecutor;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Reads the rows of the caller's executors.
 */
public class InputDataSet extends AbstractDataSet {

	private InputExecutor<?>[] executors;
	private BatchInputExecutorsRowIterator iterator;

	public InputDataSet(RowMeta rowMeta, InputExecutor<?>[] executors) {
		super("Input");
		// Set directly, so getRowMeta returns it without calling createTargetRowMeta.
		this.rowMeta = rowMeta;
		this.executors = executors;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		// Only the latest iterator is kept, and it is the one realClose closes.
		iterator = new BatchInputExecutorsRowIterator(executors);
		return iterator;
	}

	@Override
	public void realClose() {
		if (iterator != null) {
			iterator.close();
		}
	}
}
