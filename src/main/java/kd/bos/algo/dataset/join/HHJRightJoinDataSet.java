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
 * Right join over HybridHashJoiner, named "RightJoin(HHJ)".
 */
public class HHJRightJoinDataSet extends HHJDataSet {

	public HHJRightJoinDataSet(AbstractDataSet leftDataSet, AbstractDataSet rightDataSet, JoinDataSetBuilder builder) {
		super("RightJoin(HHJ)", leftDataSet, rightDataSet, builder);
	}

	@Override
	protected HybridHashJoiner createHhj(MutableObjectIterator<RowX> probeX, MutableObjectIterator<RowX> buildX,
			TypeSerializer<RowX> probeSerializer, TypeComparator<RowX> probeComparator,
			TypeSerializer<RowX> buildSerializer, TypeComparator<RowX> buildComparator,
			TypePairComparator<RowX, RowX> recordPairComparator, HhjJoinFunction func, HHJMemory memory)
			throws MemoryAllocationException {
		// It sets only the second flag, which the full join also sets. The left join sets the
		// first and the inner join none. The right input is the build side.
		return new HybridHashJoiner(probeX, buildX, probeSerializer, probeComparator, buildSerializer, buildComparator,
				recordPairComparator, false, true, false, func, memory);
	}

}
