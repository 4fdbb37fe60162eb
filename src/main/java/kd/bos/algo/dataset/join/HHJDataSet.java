/*
 * Joins two data sets with Flink's hybrid hash joiner. The left input is the probe side and the
 * right input the build side. createIterator turns both inputs into RowX iterators, builds
 * serializers and comparators from each side's row meta and order items, and lets a subclass
 * choose the join kind in createHhj. Memory is taken from the environment's HHJMemCache and
 * returned by closeHHJ. When the environment already holds as many joiners as the configured
 * limit, the result is copied into the store and the joiner is freed at once. Otherwise the joiner
 * is registered and stays open until realClose.
 */
package kd.bos.algo.dataset.join;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.join.hhj.HhjJoinFunction;
import kd.bos.algo.dataset.join.hhj.HybridHashJoiner;
import kd.bos.algo.dataset.store.impl.RowConvert;
import kd.bos.algo.util.ConfigUtil;
import kd.bos.algox.RowX;
import kd.bos.algox.flink.type.RowXTypeInfo;
import kd.bos.algox.flink.type.TypeUtil;

import org.apache.flink.api.common.typeutils.GenericPairComparator;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypePairComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.runtime.memory.MemoryAllocationException;
import org.apache.flink.util.MutableObjectIterator;
import org.apache.log4j.Logger;

/**
 * 哈希连接，基于flink.HybridHashJoiner
 */
public abstract class HHJDataSet extends JoinDataSet {
	private static final Logger log = Logger.getLogger(HHJDataSet.class);
	private static final String KEY_THREADLIMIT = "algo.join.hhj.maxPerThread";
	/**
	 * Used when the configuration gives no value for KEY_THREADLIMIT.
	 */
	private static final int default_threadlimit = 2;

	private HHJMemory memory;
	private HybridHashJoiner hhj;

	private static int getThreadLimit() {
		return ConfigUtil.getInteger(KEY_THREADLIMIT, default_threadlimit);
	}

	public HHJDataSet(String name, AbstractDataSet leftDataSet, AbstractDataSet rightDataSet,
			JoinDataSetBuilder builder) {
		super(name, leftDataSet, rightDataSet, builder);
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();

		final AbstractDataSet leftDataSet = super.getInput(0);
		final AbstractDataSet rightDataSet = super.getInput(1);

		RowMeta leftRowMeta = leftDataSet.getRowMeta();
		RowMeta rightRowMeta = rightDataSet.getRowMeta();

		RowXTypeInfo probeTypeInfo = TypeUtil.toRowXType(leftRowMeta);
		TypeSerializer<RowX> probeSerializer = probeTypeInfo.createSerializer(leftRowMeta);
		TypeComparator<RowX> probeComparator = probeTypeInfo.createComparator(leftRowMeta, leftOrderItems);

		RowXTypeInfo buildTypeInfo = TypeUtil.toRowXType(rightRowMeta);
		TypeSerializer<RowX> buildSerializer = buildTypeInfo.createSerializer(rightRowMeta);
		TypeComparator<RowX> buildComparator = buildTypeInfo.createComparator(rightRowMeta, rightOrderItems);

		/**
		 * The pair comparator connects pair of records to a unified representation for
		 * the purpose of the general matching problem, i.e. the final match and non
		 * match decision, and the corresponding call of the match stub.
		 */
		TypePairComparator<RowX, RowX> recordPairComparator = new GenericPairComparator<RowX, RowX>(
				probeComparator, buildComparator);

		MutableObjectIterator<RowX> probeX = RowConvert.toMutableRowXIterator(leftRowMeta, leftDataSet.innerIterator());
		MutableObjectIterator<RowX> buildX = RowConvert.toMutableRowXIterator(rightRowMeta,
				rightDataSet.innerIterator());

		HhjJoinFunction func = new HhjJoinFunction() {

			@Override
			public Row join(RowX probeRowX, RowX buildRowX) {
				return makeTargetRow(RowConvert.toRow(leftRowMeta, probeRowX), RowConvert.toRow(rightRowMeta, buildRowX));
			}

		};

		// If creating or opening the joiner fails, closeHHJ returns this memory before the error
		// is rethrown. An AlgoException is kept as it is, and any other exception is wrapped.
		memory = getEnvironment().getHHJMemCache().acquire();
		try {
			hhj = createHhj(probeX, buildX, probeSerializer, probeComparator, buildSerializer, buildComparator,
					recordPairComparator, func, memory);
			hhj.open();
			return makeIterator();
		} catch (Exception e) {
			closeHHJ();
			if (e instanceof AlgoException) {
				throw (AlgoException) e;
			}
			throw new AlgoException(e);
		}
	}

	private InnerRowIterator makeIterator() {
		Iterator<Row> iter = hhj.getRowIterator();
		// Example: with the default limit of 2 and two joiners already registered, the count 2 is
		// at least 2, so this join goes through the store.
		if (exceedThreadLimit()) {
			// createStore gets the joiner's iterator before closeHHJ frees the joiner, and rows
			// are then read from store.
			iter = convertToStore(iter);
			closeHHJ();
			return InnerRowIterator.wrapper(iter);
		}

		// Registering makes getHhjCount include this joiner until realClose unregisters it.
		getEnvironment().registerHybridHashJoiner(hhj);
		return InnerRowIterator.wrapper(iter);
	}

	private Iterator<Row> convertToStore(Iterator<Row> iter) {
		createStore(iter);
		return store.getRowIterator();
	}

	private boolean exceedThreadLimit() {
		return getEnvironment().getHhjCount() >= getThreadLimit();
	}

	protected abstract HybridHashJoiner createHhj(MutableObjectIterator<RowX> probeX, MutableObjectIterator<RowX> buildX,
			TypeSerializer<RowX> probeSerializer, TypeComparator<RowX> probeComparator,
			TypeSerializer<RowX> buildSerializer, TypeComparator<RowX> buildComparator,
			TypePairComparator<RowX, RowX> recordPairComparator, HhjJoinFunction func, HHJMemory memory)
			throws MemoryAllocationException;

	@Override
	public void realClose() {
		getEnvironment().unregisterHybridHashJoiner(hhj);
		closeHHJ();
	}

	/**
	 * Fields are set to null after release, so a second call does nothing. A close failure is only
	 * logged, so the memory is still recycled.
	 */
	private void closeHHJ() {
		if (hhj != null) {
			try {
				hhj.closeAndGetFreedMemory();
			} catch (Exception e) {
				log.error(e);
			}
			hhj = null;
		}

		if (memory != null) {
			getEnvironment().getHHJMemCache().recycle(memory);
			memory = null;
		}
	}
}
