/*
 * Pools up to MAXITEMS (2) HHJMemory objects shared by all joins that use this cache, with access
 * synchronized. acquire hands out a pooled object or creates one from every page of a join MemIO's
 * memory manager. recycle resets the object and keeps it only while the pool has room.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.store.spill.MemIO;
import kd.bos.algo.dataset.store.spill.MemIOFactory;

import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.runtime.memory.MemoryAllocationException;

/**
 * 缓存HHJMemory
 */
public class HHJMemCache {
	private static int MAXITEMS = 2;

	private List<HHJMemory> list = new ArrayList<>(MAXITEMS);

	public synchronized HHJMemory acquire() {
		if (list.isEmpty()) {
			return create();
		}
		return list.remove(0);
	}

	private HHJMemory create() {
		MemIO memIO = MemIOFactory.createForJoin();
		try {
			List<MemorySegment> segments = memIO.getMemoryManager()
					.allocatePages(memIO.getParentTask(), memIO.getMemoryManager()
							.getTotalNumPages());
			return new HHJMemory(segments, memIO.getIoManager());
		} catch (MemoryAllocationException e) {
			throw new AlgoException(e);
		}
	}

	public synchronized void recycle(HHJMemory memory) {
		// When the pool is full, the memory is neither reset nor kept.
		if (list.size() < MAXITEMS) {
			memory.reset();
			list.add(memory);
		}
	}

}
