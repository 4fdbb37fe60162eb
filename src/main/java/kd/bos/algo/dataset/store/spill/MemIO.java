package kd.bos.algo.dataset.store.spill;

import org.apache.flink.runtime.io.disk.iomanager.IOManager;
import org.apache.flink.runtime.memory.MemoryManager;

/**
 * A memory manager, the owner its pages are allocated to, and the IOManager that spills.
 */
public class MemIO {

	private MemoryManager memoryManager;
	private Object parentTask;
	private IOManager ioManager;

	public MemIO(MemoryManager memoryManager, Object parentTask, IOManager ioManager) {
		this.memoryManager = memoryManager;
		this.parentTask = parentTask;
		this.ioManager = ioManager;
	}

	public MemoryManager getMemoryManager() {
		return memoryManager;
	}

	public Object getParentTask() {
		return parentTask;
	}

	public IOManager getIoManager() {
		return ioManager;
	}
}
