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
 * Full join over HybridHashJoiner, named "FullJoin(HHJ)".
 */
public class HHJFullJoinDataSet extends HHJDataSet {

	public HHJFullJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("FullJoin(HHJ)", leftDataSet, rightDataSet, builder);
	}

	@Override
	protected HybridHashJoiner createHhj(MutableObjectIterator<RowX> probeX, MutableObjectIterator<RowX> buildX,
			TypeSerializer<RowX> probeSerializer, TypeComparator<RowX> probeComparator,
			TypeSerializer<RowX> buildSerializer, TypeComparator<RowX> buildComparator,
			TypePairComparator<RowX, RowX> recordPairComparator, HhjJoinFunction func, HHJMemory memory)
			throws MemoryAllocationException {
		// It sets the first two flags together. The left and right joins each set only one of
		// these, and the inner join sets none. The left input is the probe side.
		return new HybridHashJoiner(probeX, buildX, probeSerializer, probeComparator, buildSerializer, buildComparator,
				recordPairComparator, true, true, false, func, memory);
	}

}
