package kd.bos.algo.dataset.join;

import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.join.hhj.HhjJoinFunction;
import kd.bos.algo.dataset.join.hhj.HybridHashJoiner;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypePairComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.runtime.memory.MemoryAllocationException;
import org.apache.flink.util.MutableObjectIterator;

/**
 * Inner join over HybridHashJoiner, named "InnerJoin(HHJ)".
 */
public class HHJInnerJoinDataSet extends HHJDataSet {

	public HHJInnerJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("InnerJoin(HHJ)", leftDataSet, rightDataSet, builder);
	}

	@Override
	protected HybridHashJoiner createHhj(MutableObjectIterator<RowX> probeX, MutableObjectIterator<RowX> buildX,
			TypeSerializer<RowX> probeSerializer, TypeComparator<RowX> probeComparator,
			TypeSerializer<RowX> buildSerializer, TypeComparator<RowX> buildComparator,
			TypePairComparator<RowX, RowX> recordPairComparator, HhjJoinFunction func, HHJMemory memory)
			throws MemoryAllocationException {
		// It sets no flag. The full, left and right joins set one or both of the first two flags.
		// Bloom filters stay off: Flink 1.9's lose matches of partitions spilled while building.
		// The left input is the probe side.
		return new HybridHashJoiner(probeX, buildX, probeSerializer, probeComparator, buildSerializer, buildComparator,
				recordPairComparator, false, false, false, func, memory);
	}

}
