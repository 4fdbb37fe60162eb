/*
 * Inner join by hashing: the right input is stored, then indexed into buckets by a hash of its key
 * columns. Each left row is looked up in its bucket and paired with every right row whose keys
 * compare equal, so the output follows the left input's order.
 */
package kd.bos.algo.dataset.join;

import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * Streams the left rows against the right input's store, found by a hash of the right keys.
 */
public class InnerJoinDataSet extends JoinDataSet {

	public InnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("InnerJoin", leftDataSet, rightDataSet, builder);
	}

	@Override
	protected InnerRowIterator createIterator() {
		int[] leftColumns = getLeftJoinOnColumns();
		int[] rightColumns = getRightJoinOnColumns();
		// The right side is stored before it is indexed, and the index is rebuilt on every
		// createIterator call.
		getRightDataSet().ensureStore();
		Map<Integer, List<Row>> table = new HashMap<>();
		for (Iterator<Row> iter = getRightDataSet().getStore().getRowIterator(); iter.hasNext();) {
			Row row = iter.next();
			table.computeIfAbsent(hash(row, rightColumns), h -> new ArrayList<>()).add(row);
		}
		// Joining dept to code, Ann and Bob meet Sales and Cid and Dan meet Research; Eve's C and
		// Legal's D find no partner and drop out.
		return InnerRowIterator.wrapper(Iterators.concat(Iterators.transform(getLeftDataSet().innerIterator(),
				left -> Iterators.transform(Iterators.filter(
						table.getOrDefault(hash(left, leftColumns), Collections.emptyList()).iterator(),
						right -> compareKeys(left, leftColumns, right, rightColumns) == 0),
						right -> makeTargetRow(left, right)))));
	}

	// Numbers hash by value, so keys equal by compareKeys hash alike.
	private static int hash(Row row, int[] columns) {
		int hash = 0;
		for (int column : columns) {
			Object value = row.get(column);
			// Integer 1 and Long 1 both hash as Double.hashCode(1.0).
			hash = 31 * hash + (value instanceof Number ? Double.hashCode(((Number) value).doubleValue()) : Objects.hashCode(value));
		}
		return hash;
	}
}
