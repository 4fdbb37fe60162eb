package kd.bos.algo.dataset.store.spill;

import kd.bos.algo.util.ConfigUtil;

import org.apache.flink.core.memory.MemoryType;
import org.apache.flink.runtime.io.disk.iomanager.IOManager;
import org.apache.flink.runtime.io.disk.iomanager.IOManagerAsync;
import org.apache.flink.runtime.memory.MemoryManager;

public class MemIOFactory {

	private static final IOManager ioManager = new IOManagerAsync();

	/**
	 * Heap memory of algo.join.hhj.memory.mb megabytes (default 16), in pages of 16 KB so that even
	 * 1 MB gives the 33 pages a hash join needs.
	 */
	public static MemIO createForJoin() {
		long size = ConfigUtil.getInteger("algo.join.hhj.memory.mb", 16) * 1024L * 1024L;
		MemoryManager memoryManager = new MemoryManager(size, 1, 16 * 1024, MemoryType.HEAP, false);
		return new MemIO(memoryManager, new Object(), ioManager);
	}
}
