/*
 * Tests the two multi-threaded input iterators. Each must return every row of several executors
 * exactly once and turn a failing executor's open or next into AlgoException. The batch iterator
 * must also let its worker thread end when it is closed while the worker is blocked. Each executor
 * holds distinct values, so any lost or repeated row shows up in the counts.
 */
package kd.bos.algo.dataset.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.example.AlgoExample.ArrayInputExecutor;

public class InputIteratorsTest {

	// Executor i holds the values i * 10000 onwards.
	private static InputExecutor<?>[] executors(int... sizes) {
		InputExecutor<?>[] executors = new InputExecutor<?>[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			Object[][] rows = new Object[sizes[i]][];
			for (int j = 0; j < rows.length; j++) {
				// Sizes (0, 1, 2500) give the value 10000 and the values 20000 to 22499, so no two
				// executors share a value.
				rows[j] = new Object[] { i * 10000 + j };
			}
			executors[i] = new ArrayInputExecutor(rows);
		}
		return executors;
	}

	private static InputExecutor<?>[] withFailingLast(InputExecutor<?>[] executors) {
		// Replaces the last executor with one that holds one row but whose next() throws, so the
		// test can check how a failure reaches the reader.
		executors[executors.length - 1] = new ArrayInputExecutor(new Object[][] { { 1 } }) {
			@Override
			public Row next() {
				throw new IllegalStateException("broken");
			}
		};
		return executors;
	}

	/**
	 * Collects column 0 of every row until hasNext is false.
	 */
	private static List<Object> read(Iterator<Row> iter) {
		List<Object> values = new ArrayList<>();
		while (iter.hasNext()) {
			values.add(iter.next().get(0));
		}
		return values;
	}

	private static void assertEachOnce(int count, List<Object> values) {
		// Total size equal to count and distinct size equal to count mean no row was lost or
		// repeated.
		assertEquals(count, values.size());
		assertEquals(count, new HashSet<>(values).size());
	}

	@Test(timeout = 20000)
	public void fetchThreadsGiveEveryRowOnce() {
		// Sizes 0, 1 and 2500 give 2501 rows; the empty executor must not hang the reader, which
		// the timeout enforces.
		InputExecutorsRowIterator iter = new InputExecutorsRowIterator(executors(0, 1, 2500));
		assertEachOnce(2501, read(iter));
		// An exhausted iterator stays exhausted.
		assertFalse(iter.hasNext());
		// The IllegalStateException from next() must reach the reader as AlgoException.
		assertThrows(AlgoException.class, () -> read(new InputExecutorsRowIterator(withFailingLast(executors(2500, 0)))));
		// A failing open() must surface as AlgoException as well.
		InputExecutor<?>[] unopened = { new ArrayInputExecutor(new Object[0][]) {
			@Override
			public void open() {
				throw new IllegalStateException("open failed");
			}
		} };
		assertThrows(AlgoException.class, () -> read(new InputExecutorsRowIterator(unopened)));
	}

	@Test(timeout = 20000)
	public void batchThreadsGiveEveryRow() throws InterruptedException {
		// 0 + 1 + 2500 + 12 + 3000 + 1000 = 6513 rows.
		assertEachOnce(6513, read(new BatchInputExecutorsRowIterator(executors(0, 1, 2500, 12, 3000, 1000))));
		assertThrows(AlgoException.class,
				() -> read(new BatchInputExecutorsRowIterator(withFailingLast(executors(2500, 0, 7, 3, 5, 0)))));
		// With no executors at all, the iterator is empty at once.
		assertFalse(new BatchInputExecutorsRowIterator(executors()).hasNext());
		// Closing while the worker waits on a full row queue lets it end.
		AtomicReference<Thread> worker = new AtomicReference<>();
		// The executor records the thread that calls next(), which is the worker, since the test
		// thread never reads.
		BatchInputExecutorsRowIterator iter = new BatchInputExecutorsRowIterator(new InputExecutor<?>[] {
				new ArrayInputExecutor(new Object[5000][]) {
					@Override
					public Row next() {
						worker.set(Thread.currentThread());
						return super.next();
					}
				} });
		// Polls until that thread is WAITING, which here means it is blocked on the full queue
		// because nothing reads.
		while (worker.get() == null || worker.get().getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		iter.close();
		// Gives the worker up to 5 seconds to end after close, then checks that it has ended.
		worker.get().join(5000);
		assertFalse(worker.get().isAlive());
	}
}
