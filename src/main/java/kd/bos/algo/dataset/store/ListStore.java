/*
 * Keeps rows in the list it is given. close() only sets a flag: after it, getRowIterator() throws
 * while size() still counts the rows.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

/**
 * Rows in memory, which can be read again and again.
 */
public class ListStore implements Store {

	private RowMeta rowMeta;
	private List<Row> rows;
	private boolean closed;

	public ListStore(RowMeta rowMeta, List<Row> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public void write(Row row) {
		// Each row must be an AbstractRow, and the result of its persist() is what is stored.
		rows.add(((AbstractRow) row).persist());
	}

	@Override
	public void write(Iterator<Row> iter) {
		while (iter.hasNext()) {
			write(iter.next());
		}
	}

	@Override
	public Iterator<Row> getRowIterator() {
		checkClosed();
		// The iterator reads the held list itself, so a fresh iterator also shows rows written
		// later.
		return rows.iterator();
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public void checkClosed() {
		if (closed) {
			throw new AlgoException("Store has been closed.");
		}
	}

	@Override
	public void close() {
		closed = true;
	}
}
