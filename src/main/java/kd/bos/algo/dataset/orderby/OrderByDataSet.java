/*
 * Sorts the input by the order items into a TashaOrderStore and returns its rows, under the
 * input's row meta.
 */
package kd.bos.algo.dataset.orderby;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.impl.TashaOrderStore;

public class OrderByDataSet extends AbstractDataSet {

	private final OrderItem[] items;
	private TashaOrderStore sorted;

	public OrderByDataSet(AbstractDataSet input, OrderItem[] items) {
		super("OrderBy", input);
		this.items = items;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return getInput(0).getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		// The whole input is written and sorted before the first row can be returned.
		sorted = new TashaOrderStore(getRowMeta(), items);
		sorted.write(getInput(0).innerIterator());
		return InnerRowIterator.wrapper(sorted.getRowIterator());
	}

	@Override
	protected void realClose() {
		// sorted stays null until an iterator is made, so closing an unread data set closes
		// nothing.
		if (sorted != null) {
			sorted.close();
		}
	}
}
