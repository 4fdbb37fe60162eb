/*
 * Cross join: the right input is stored once, then each left row gets a new pass over the store,
 * so n left rows and m right rows give n×m rows. The demo's 5 employees and 3 departments would
 * give 15.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Iterators;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

/**
 * Every left row with every row of the right input's store.
 */
public class JvmCrossJoinDataSet extends JoinDataSet {

	public JvmCrossJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("CrossJoin", leftDataSet, rightDataSet, builder);
	}

	@Override
	protected InnerRowIterator createIterator() {
		getRightDataSet().ensureStore();
		Store right = getRightDataSet().getStore();
		return InnerRowIterator.wrapper(Iterators.concat(Iterators.transform(getLeftDataSet().innerIterator(),
				left -> Iterators.transform(right.getRowIterator(), row -> makeTargetRow(left, row)))));
	}
}
