/*
 * Pairs the memory segments for one hash join with the IOManager it uses for spilling. reset
 * replaces every segment with a new one that wraps the same byte array and frees the old segment.
 * The joins can then reuse the same bytes through fresh segment objects.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.core.memory.MemorySegment;
import org.apache.flink.core.memory.MemorySegmentFactory;
import org.apache.flink.runtime.io.disk.iomanager.IOManager;

/**
 * MemorySegment&IOManager 组合
 */
public class HHJMemory {
	List<MemorySegment> memorySegments;
	IOManager ioManager;

	public HHJMemory(List<MemorySegment> segments, IOManager ioManager) {
		this.memorySegments = segments;
		this.ioManager = ioManager;
	}

	public IOManager getIoManager() {
		return ioManager;
	}

	public List<MemorySegment> getMemorySegments() {
		return memorySegments;
	}

	public void reset() {
		List<MemorySegment> newList = new ArrayList<>(memorySegments.size());
		for (MemorySegment segment : memorySegments) {
			// Builds the replacement from the segment's backing array, before that segment is
			// freed.
			byte[] bytes = segment.getArray();
			newList.add(MemorySegmentFactory.wrap(bytes));
			segment.free();
		}
		memorySegments = newList;
	}

}
