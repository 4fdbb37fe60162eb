package kd.bos.algo.dataset.join.hhj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.join.HHJMemory;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypePairComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.runtime.memory.MemoryAllocationException;
import org.apache.flink.runtime.operators.hash.MutableHashTable;
import org.apache.flink.util.MutableObjectIterator;

/**
 * Joins over flink's MutableHashTable, which builds on the build side and spills through the
 * IOManager what does not fit in memory.
 */
public class HybridHashJoiner {

	private MutableObjectIterator<RowX> probeX;
	private MutableObjectIterator<RowX> buildX;
	private boolean probeSideOuterJoin;
	private boolean buildSideOuterJoin;
	private HhjJoinFunction func;
	private MutableHashTable<RowX, RowX> table;

	public HybridHashJoiner(MutableObjectIterator<RowX> probeX, MutableObjectIterator<RowX> buildX,
			TypeSerializer<RowX> probeSerializer, TypeComparator<RowX> probeComparator,
			TypeSerializer<RowX> buildSerializer, TypeComparator<RowX> buildComparator,
			TypePairComparator<RowX, RowX> pairComparator, boolean probeSideOuterJoin, boolean buildSideOuterJoin,
			boolean useBloomFilters, HhjJoinFunction func, HHJMemory memory) throws MemoryAllocationException {
		this.probeX = probeX;
		this.buildX = buildX;
		this.probeSideOuterJoin = probeSideOuterJoin;
		this.buildSideOuterJoin = buildSideOuterJoin;
		this.func = func;
		// The table takes segments out of its list, so HHJMemory's list keeps all of them for reset.
		table = new MutableHashTable<>(buildSerializer, probeSerializer, buildComparator, probeComparator,
				pairComparator, new ArrayList<>(memory.getMemorySegments()), memory.getIoManager(), useBloomFilters);
	}

	public void open() throws IOException {
		table.open(buildX, probeX, buildSideOuterJoin);
	}

	/**
	 * Rows as read: each probe row with its matches (or null when probe-side outer and none
	 * match), then, when build-side outer, the build rows no probe row matched.
	 */
	public Iterator<Row> getRowIterator() {
		return new InnerRowIterator() {

			private RowX probe;
			private MutableObjectIterator<RowX> builds;
			private boolean matched;
			private Row next;

			@Override
			protected boolean _hasNext() {
				if (next == null) {
					try {
						next = fetch();
					} catch (IOException e) {
						throw new AlgoException(e);
					}
				}
				return next != null;
			}

			@Override
			protected Row _next() {
				_hasNext();
				Row row = next;
				next = null;
				return row;
			}

			// The probe row is null while the unmatched build rows are read.
			private Row fetch() throws IOException {
				while (true) {
					if (builds != null) {
						RowX build = builds.next();
						if (build != null) {
							matched = true;
							return func.join(probe, build);
						}
						builds = null;
						if (probe != null && !matched && probeSideOuterJoin) {
							return func.join(probe, null);
						}
					}
					if (!table.nextRecord()) {
						return null;
					}
					probe = table.getCurrentProbeRecord();
					builds = table.getBuildSideIterator();
					matched = false;
				}
			}
		};
	}

	public List<MemorySegment> closeAndGetFreedMemory() {
		table.close();
		return table.getFreedMemory();
	}
}
