/*
 * Merges the rows of several InputExecutors into one stream, read by up to four worker threads
 * that share one bounded queue of 1000 rows. Each worker takes executors one by one from the jobs
 * queue, opens each one and puts its rows into rowQueue, while the consumer drains that queue
 * through _hasNext and _next. The last worker to stop sets eof, and a failure is kept in error and
 * rethrown to the consumer. close sets closed, empties the queue and closes every executor.
 */
package kd.bos.algo.dataset.input;

import java.io.Closeable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 多数据源，最多4个线程并发读取
 */
public class BatchInputExecutorsRowIterator extends InnerRowIterator implements Closeable {

	private InputExecutor[] executors;
	private LinkedBlockingQueue<InputExecutor> jobs = new LinkedBlockingQueue<>();
	private LinkedBlockingQueue<Row> rowQueue = new LinkedBlockingQueue<>(1000);
	private volatile Throwable error;
	private volatile boolean eof;
	private volatile boolean closed;
	private AtomicInteger threadCount;
	private static int ID = 0;
	private boolean started = false;
	private CountDownLatch startLatch;

	public BatchInputExecutorsRowIterator(InputExecutor[] executors) {
		this.executors = executors;
		init();
	}

	private void init() {
		for (InputExecutor executor : executors) {
			jobs.add(executor);
		}

		// Caps the worker count at four, so 7 executors get 4 workers and 2 executors get 2. The
		// same counter later tracks how many workers are still running.
		threadCount = new AtomicInteger(executors.length > 4 ? 4 : executors.length);
		// Each worker counts down once when it starts, and the first _hasNext waits until all of
		// them are running.
		startLatch = new CountDownLatch(threadCount.get());
		// With no executors no worker starts to set eof.
		eof = executors.length == 0;

		for (int i = 0, n = threadCount.get(); i < n; i++) {
			Runnable r = new InputWorker();
			r = ThreadLifeCycleManager.wrapRunnable(r);
			Thread thread = new Thread(r,
					"Algo-Input-" + (ID++));
			thread.start();
		}
	}

	private Row row = null;

	@Override
	protected boolean _hasNext() {
		if (!started) {
			try {
				startLatch.await();
			} catch (InterruptedException e) {
				throw new AlgoException(e);
			}
			started = true;
		}
		// A row fetched by an earlier call is still unread.
		if (row != null) {
			return true;
		}
		while (true) {
			if (error != null) {
				throw AlgoException.wrap(error);
			}
			if (closed) {
				return false;
			}
			if (eof) {
				// Once eof is set no worker puts rows any more, so a non-blocking poll drains what
				// is left and null ends the iteration.
				row = rowQueue.poll();
				return row != null;
			}
			try {
				// The one-second timeout makes the loop recheck error, closed and eof, so it does
				// not block for good when the last worker ends without putting a row.
				row = rowQueue.poll(1, TimeUnit.SECONDS);
				if (row == null) {
					continue;
				}
				return true;
			} catch (InterruptedException e) {
				throw new AlgoException(e);
			}
		}
	}

	@Override
	protected Row _next() {
		// A worker failure is rethrown here even when a row is already buffered.
		if (error != null) {
			throw AlgoException.wrap(error);
		}
		Row ret = row;
		row = null;
		return ret;
	}

	class InputWorker implements Runnable {

		@Override
		public void run() {
			startLatch.countDown();
			while (!closed && !eof && error == null) {
				// Non-blocking poll: null means every executor has been taken by some worker, so
				// this worker ends.
				InputExecutor executor = jobs.poll();
				if (executor == null) {
					break;
				}

				try {
					executor.open();
					while (!closed && error == null && executor.hasNext()) {
						try {
							rowQueue.put(executor.next());
						} catch (InterruptedException e) {
						}
					}
				} catch (Throwable t) {
					// A failure in open or in reading stops this worker, and the other workers
					// stop at their next check of error.
					error = t;
					break;
				}
			}

			// Only the worker that brings the count to zero sets eof, so eof is set after every
			// worker has stopped putting rows.
			int count = threadCount.decrementAndGet();
			if (count == 0) { // no other item.
				eof = true;
			}
		}

	}

	@Override
	public void close() {
		closed = true;
		// Frees the workers blocked on a full queue, so they see closed and end.
		rowQueue.clear();
		for (int i = 0; i < executors.length; i++) {
			try {
				executors[i].close();
			} catch (Throwable e) {
			}
		}
	}

}
