/*
 * Checks ordering of rows with a string dept and a decimal amount through the data-set orderBy,
 * the TashaOrderStore and the MergeIterator. The store test lowers two system properties so that
 * 100 rows go past the heap's row limit, then clears them so later tests see the defaults.
 * Failures while reading or comparing rows must surface as AlgoException.
 */
package kd.bos.algo.dataset.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.dataset.store.impl.TashaOrderStore;
import kd.bos.algo.dataset.store.sort.MergeIterator;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.example.AlgoExample;

public class SortTest {

	private static final Field[] FIELDS = { new Field("dept", DataType.StringType),
			new Field("amount", DataType.BigDecimalType) };

	@Test
	public void orderBy() {
		BigDecimal big = new BigDecimal("10.5");
		List<List<Object>> rows = AlgoExample.rows(AlgoExample.dataSet(FIELDS, new Object[] { "B", 5 },
				new Object[] { null, 1 }, new Object[] { "A", big }, new Object[] { "A", null },
				new Object[] { "A", 3 }, new Object[] { "B", new BigDecimal("7") })
				.orderBy(new String[] { "dept", "amount desc" }));
		// A null dept sorts before A, and amount is descending within each dept, so A gives 10.5,
		// then 3, then the null amount.
		assertEquals(Arrays.asList(Arrays.asList(null, 1), Arrays.asList("A", big), Arrays.asList("A", 3),
				Arrays.asList("A", null), Arrays.asList("B", new BigDecimal("7")), Arrays.asList("B", 5)), rows);
	}

	@Test
	public void heapToMerger() {
		System.setProperty("algo.sort.heap.maxRows", "10");
		System.setProperty("algo.sort.sortmerge.buffer.size", "7");
		try {
			// Two writes: the first switches to the merger, the second goes to it directly.
			TashaOrderStore store = store(100);
			assertEquals(100, store.size());
			Iterator<Row> iter = store.getRowIterator();
			// Dept is i % 3 ascending, and amount is descending within each dept, so group 0 reads
			// 99, 96, …, 0.
			for (int g = 0; g < 3; g++) {
				for (int n = 99; n >= 0; n--) {
					if (n % 3 == g) {
						Row row = iter.next();
						assertEquals(Arrays.asList(g, n), Arrays.asList(row.get(0), row.get(1)));
					}
				}
			}
			assertFalse(iter.hasNext());
			// A failed sort on a sort thread reaches the reader.
			assertThrows(AlgoException.class, store(30)::getRowIterator);
		} finally {
			System.clearProperty("algo.sort.heap.maxRows");
			System.clearProperty("algo.sort.sortmerge.buffer.size");
		}
	}

	/**
	 * Amount is i except in row n, where it is the string "x". With n = 100 no row is altered;
	 * with n = 30 one string sits among integers, so the sort fails.
	 */
	private static TashaOrderStore store(int n) {
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			rows.add(new SettableArrayRow(new Object[] { i % 3, i == n ? "x" : i }));
		}
		TashaOrderStore store = new TashaOrderStore(new RowMeta(FIELDS),
				new OrderItem[] { new OrderItem("dept", true), new OrderItem("amount", false) });
		store.write(rows.subList(0, 50).iterator());
		store.write(rows.subList(50, 100).iterator());
		return store;
	}

	@Test
	public void failedRunReachesMerge() throws IOException {
		// Returns one row, then throws on every later read, and the merge must report that as
		// AlgoException.
		Iterator<Row> run = new Iterator<Row>() {
			private int read;

			public boolean hasNext() {
				return true;
			}

			public Row next() {
				if (read++ > 0) {
					throw new IllegalStateException("read failed");
				}
				return new SettableArrayRow(new Object[] { 0 });
			}
		};
		MergeIterator merge = new MergeIterator(Arrays.asList(run), new RowOrderComparator(new int[] { 0 }, new boolean[] { false }));
		assertThrows(AlgoException.class, merge::next);
	}

	/**
	 * A number and a string in the same sort column cannot be compared.
	 */
	@Test(expected = AlgoException.class)
	public void numberAgainstString() {
		AlgoExample.rows(AlgoExample.dataSet(FIELDS, new Object[] { "A", 1 }, new Object[] { "A", "x" })
				.orderBy(new String[] { "amount" }));
	}
}
