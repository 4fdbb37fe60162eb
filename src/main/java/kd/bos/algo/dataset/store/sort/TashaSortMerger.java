/*
 * writeInput() fills one buffer at a time and hands each full one to the pool. writeEof() sends
 * the last partial buffer, waits for every sort and rethrows a stored failure, and only then can
 * getIterator() merge the runs. With bufferSize 1000, 2500 rows make three runs of 1000, 1000 and
 * 500.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Sorts buffers of bufferSize rows on SortThreadPools, at most bufferNum at a time, and merges the
 * sorted runs.
 */
public class TashaSortMerger {

	private final Comparator<Row> comparator;
	private final int bufferNum;
	private final int bufferSize;
	private final Semaphore semaphore;
	/**
	 * Synchronized because pool threads add runs. Runs arrive in the order they finish, which the
	 * merge makes irrelevant.
	 */
	private final List<Iterable<Row>> runs = Collections.synchronizedList(new ArrayList<>());
	private TashaSortBuffer buffer;
	private int rowCount;
	/**
	 * Volatile so that the writing thread sees a failure from a pool thread. A later failure
	 * overwrites an earlier one.
	 */
	private volatile Throwable error;

	public TashaSortMerger(RowMeta rowMeta, int[] orderIndexes, boolean[] descs, int bufferNum, int bufferSize) {
		comparator = new RowOrderComparator(orderIndexes, descs);
		this.bufferNum = bufferNum;
		this.bufferSize = bufferSize;
		semaphore = new Semaphore(bufferNum);
		buffer = new TashaSortBuffer(comparator, bufferSize);
	}

	public void writeInput(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			if (!buffer.addRow(row)) {
				sort(buffer);
				buffer = new TashaSortBuffer(comparator, bufferSize);
				buffer.addRow(row);
			}
			rowCount++;
		}
	}

	private void sort(TashaSortBuffer buf) {
		semaphore.acquireUninterruptibly();
		SortThreadPools.execute(() -> {
			try {
				// iterator() sorts the rows and hands them over, so a run is read once.
				Iterator<Row> run = buf.iterator();
				runs.add(() -> run);
			} catch (Throwable e) {
				error = e;
			} finally {
				semaphore.release();
			}
		});
	}

	public void writeEof() throws InterruptedException {
		if (buffer.getRowCount() > 0) {
			sort(buffer);
		}
		// Taking every permit waits for all sorts in flight. The permits are then given back so
		// the count stays whole.
		semaphore.acquire(bufferNum);
		semaphore.release(bufferNum);
		if (error != null) {
			throw AlgoException.wrap(error);
		}
	}

	public Iterator<Row> getIterator() {
		return new MergeIterable(runs, comparator).iterator();
	}

	public int getRowCount() {
		return rowCount;
	}

	public void close() {
		runs.clear();
	}
}
