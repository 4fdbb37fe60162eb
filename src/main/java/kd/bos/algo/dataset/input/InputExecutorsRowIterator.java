/*
 * Merges rows from several InputExecutors, each read on its own FetchThread in batches of up to
 * fetchSize rows. The consumer's _hasNext asks each FetchThread in turn through next, which hands
 * out a row from its cached batch, swaps in a finished batch, or signals its thread to read
 * another batch and answers FETCHING. Threads that answer EOF are dropped. When every remaining
 * thread is fetching, the consumer waits on allFetchingCondition, which each fetch signals when
 * its batch ends. Rows from different executors therefore come out in the order their batches
 * become ready.
 */
package kd.bos.algo.dataset.input;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.AlgoException;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.InnerRowIterator;

public class InputExecutorsRowIterator extends InnerRowIterator {

	private InputExecutor<?>[] executors;
	private int fetchSize = 1000;
	private List<FetchThread> fetchThreads = new ArrayList<>();
	private Row row;

	public InputExecutorsRowIterator(InputExecutor<?>[] executors) {
		this.executors = executors;
		init();
	}

	private void init() {
		for (InputExecutor<?> executor : executors) {
			fetchThreads.add(new FetchThread(executor));
		}
	}

	/**
	 * Takes a row from the first thread that has one, drops threads at EOF, and waits while all
	 * the others are fetching.
	 */
	@Override
	protected boolean _hasNext() {
		// Repeats until a row is found or no fetch thread is left, and in the second case it
		// returns false.
		while (row == null && !fetchThreads.isEmpty()) {
			// The scan stops at the first thread that yields a row, so each call starts again from
			// the head of the list.
			for (Iterator<FetchThread> iter = fetchThreads.iterator(); row == null && iter.hasNext();) {
				NextResult result = iter.next().next();
				row = result.row;
				if (result.eof) {
					iter.remove();
				}
			}
			allFetchingLock.lock();
			try {
				// Checked under the lock, so a batch that ends now signals after the await.
				if (row == null && !fetchThreads.isEmpty() && fetchThreads.stream().allMatch(thread -> thread.fetching)) {
					allFetchingCondition.await();
				}
			} catch (InterruptedException e) {
				throw new AlgoException(e);
			} finally {
				allFetchingLock.unlock();
			}
		}
		return row != null;
	}

	@Override
	protected Row _next() {
		// Fills row even when the caller skipped hasNext, and returns null once every thread is
		// gone.
		_hasNext();
		Row next = row;
		row = null;
		return next;
	}

	/**
	 * Carries either a row or one of two states. The one-argument constructor leaves eof and
	 * fetching false. EOF and FETCHING are shared instances.
	 */
	static class NextResult {
		Row row;
		boolean eof;
		boolean fetching;

		NextResult(Row row) {
			this.row = row;
		}

		NextResult(Row row, boolean eof, boolean fetching) {
			this.row = row;
			this.eof = eof;
			this.fetching = fetching;
		}

		static NextResult EOF = new NextResult(null, true, false);
		static NextResult FETCHING = new NextResult(null, false, true);
	}

	/**
	 * Shared by the consumer and every FetchThread, and guards the wait in _hasNext against a
	 * batch that finishes at the same moment.
	 */
	private ReentrantLock allFetchingLock = new ReentrantLock();
	private Condition allFetchingCondition = allFetchingLock.newCondition();

	private static int THREADID = 0;

	/**
	 * One thread per executor. Each fetch that next() asks makes it read one batch of up to fetchSize
	 * rows (1000) into fetchingRows.
	 */
	class FetchThread implements Runnable {

		private InputExecutor<?> executor;
		private ArrayList<Row> cachedRows = null;
		private ArrayList<Row> fetchingRows = new ArrayList<>();

		private boolean fetchEof = false;
		private boolean opened = false;

		/**
		 * Written by the consumer in next and by this thread in fetch, hence volatile.
		 */
		private volatile boolean fetching = false;
		private ReentrantLock lock = new ReentrantLock();
		private Condition condition = lock.newCondition();

		FetchThread(InputExecutor<?> executor) {
			this.executor = executor;
			// The thread starts at once but does not open the executor until the first fetch is
			// requested.
			new Thread(this, "Algo-Input-FetchThread-" + (THREADID++)).start();
		}

		@Override
		public void run() {
			try {
				lock.lock();
				// The lock is held for the whole run and released only inside await. The loop ends
				// after a fetch that reaches the executor's end or fails.
				while (!fetchEof && fetchException == null) {
					try {
						// Waits only until a fetch is asked, so a signal sent before is not lost.
						while (!fetching) {
							condition.await();
						}
					} catch (InterruptedException e) {
					}
					fetch();
				}
			} finally {
				lock.unlock();
			}
		}

		int pos = 0;
		private Exception fetchException;

		public NextResult next() {
			if (fetchException != null) {
				if (fetchException instanceof AlgoException) {
					throw (AlgoException) fetchException;
				}
				throw new AlgoException(fetchException);
			}
			if (fetching) {
				return NextResult.FETCHING;
			}
			// Answers EOF only after the last batch has been handed out.
			if (fetchEof && fetchingRows == null && cachedRows == null) {
				return NextResult.EOF;
			}

			if (cachedRows == null) { // no cache.
				if (fetchingRows != null) {
					// Example: the last fetch finds no rows and leaves fetchEof true with an empty
					// fetchingRows. The empty list moves to cachedRows, the next call finds pos 0
					// is not below size 0 and clears cachedRows, and the call after that returns
					// EOF.
					cachedRows = fetchingRows;
					fetchingRows = null;
					pos = 0;
					return next();
				}
				// fetching is set before the signal, so the thread's wait loop sees the request
				// even if it has not reached await yet.
				fetching = true;
				doFetch();
				return NextResult.FETCHING;
			}

			if (pos < cachedRows.size()) {
				return nextFromCache();
			}

			// cachedRows is all fetched
			cachedRows = null;
			return next();
		}

		private void doFetch() {
			try {
				lock.lock();
				condition.signal();
			} finally {
				lock.unlock();
			}
		}

		private NextResult nextFromCache() {
			return new NextResult(cachedRows.get(pos++));
		}

		private void fetch() {
			try {
				fetching = true;
				int count = 0;
				// A new list is made for each batch, because next handed the previous list over to
				// cachedRows.
				fetchingRows = new ArrayList<>();
				// The first fetch opens the executor, so a failed open ends like a failed fetch.
				if (!opened) {
					executor.open();
					opened = true;
				}
				// Reads up to 1000 rows. It stops early at the executor's end and keeps the
				// partial batch in fetchingRows.
				while (count++ < fetchSize) {
					if (!executor.hasNext()) {
						fetchEof = true;
						return;
					}
					// The cast requires every row from the executor to be an AbstractRow, and the
					// batch stores what persist() returns.
					Row row = ((AbstractRow) executor.next()).persist();
					fetchingRows.add(row);
				}
			} catch (Exception e) {
				// Setting fetchEof ends the run loop, and the exception is thrown to the consumer
				// on its next call to next.
				fetchEof = true;
				fetchException = e;
			} finally {
				// Clears fetching and wakes the consumer if it waits in _hasNext, even when the
				// fetch failed.
				fetching = false;
				try {
					allFetchingLock.lock();
					allFetchingCondition.signal();
				} finally {
					allFetchingLock.unlock();
				}
			}
		}
	}
}
