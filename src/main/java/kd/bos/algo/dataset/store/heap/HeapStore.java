package kd.bos.algo.dataset.store.heap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;

/**
 * Holds at most capacity rows in memory, in arrival order, and sorts a copy of them when read.
 */
public class HeapStore {

	private final Comparator<Row> comparator;
	private final int capacity;
	private List<Row> rows = new ArrayList<>();

	public HeapStore(Comparator<Row> comparator, int capacity) {
		this.comparator = comparator;
		this.capacity = capacity;
	}

	/**
	 * Returns the first row past the capacity, or null when all rows fit.
	 */
	public Row writeIterator(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			if (rows.size() >= capacity) {
				return row;
			}
			rows.add(((AbstractRow) row).persist());
		}
		return null;
	}

	public int getRowCount() {
		return rows.size();
	}

	public Iterator<Row> getOriginalIterator() {
		return rows.iterator();
	}

	public Iterator<Row> getResultIterator() {
		List<Row> sorted = new ArrayList<>(rows);
		sorted.sort(comparator);
		return sorted.iterator();
	}

	public void close() {
		// An iterator taken before keeps the old list.
		rows = new ArrayList<>();
	}
}
