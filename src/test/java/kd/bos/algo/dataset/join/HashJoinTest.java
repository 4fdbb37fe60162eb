/*
 * Tests the hybrid hash join forced by a JoinHint. It covers each join type's rows, the cap of two
 * open joiners with later joins copied into a store, and a large input run under a 1 MB join
 * memory setting. Rows are compared as sorted strings, so output order does not matter.
 */
package kd.bos.algo.dataset.join;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.example.AlgoExample;

public class HashJoinTest {

	private static final Field[] FIELDS = { new Field("id", DataType.IntegerType), new Field("name", DataType.StringType) };
	/**
	 * Each row is the left id and name, then the right name; left id 3 matches right y and z.
	 */
	private static final List<String> INNER = Arrays.asList("[2, b, x]", "[2, c, x]", "[3, d, y]", "[3, d, z]");

	private static final Object[][] LEFT = { { 1, "a" }, { 2, "b" }, { 2, "c" }, { 3, "d" } };

	/**
	 * Joins on id, keeping id and name from the left and name from the right, with the hash join
	 * hint set.
	 */
	private static AbstractDataSet hashJoin(JoinType type, Object[][] left, Object[][] right) {
		JoinHint hint = new JoinHint();
		hint.setUseHHJ(true);
		return (AbstractDataSet) new JoinDataSetBuilder(AlgoExample.dataSet(FIELDS, left), AlgoExample.dataSet(FIELDS, right), type, hint)
				.on("id", "id").select(new String[] { "id", "name" }, new String[] { "name" }).finish();
	}

	private static List<String> rows(JoinType type) {
		// Right ids are 3, 2, 4 and 3: left id 1 has no right match, and right id 4 has no left
		// match.
		Object[][] right = { { 3, "y" }, { 2, "x" }, { 4, "w" }, { 3, "z" } };
		return sorted(AlgoExample.rows(hashJoin(type, LEFT, right)));
	}

	private static List<String> sorted(List<?> rows) {
		return rows.stream().map(Object::toString).sorted().collect(Collectors.toList());
	}

	/**
	 * Adds outer-join rows to INNER and sorts, to match the sorted output of rows().
	 */
	private static List<String> plus(String... rows) {
		List<String> all = new ArrayList<>(INNER);
		all.addAll(Arrays.asList(rows));
		Collections.sort(all);
		return all;
	}

	@Test
	public void hashJoins() {
		assertEquals(INNER, rows(JoinType.INNER));
		assertEquals(plus("[1, a, null]"), rows(JoinType.LEFT));
		// A right join null-fills the left columns for the unmatched right id 4.
		assertEquals(plus("[null, null, w]"), rows(JoinType.RIGHT));
		assertEquals(plus("[1, a, null]", "[null, null, w]"), rows(JoinType.FULL));
	}

	@Test
	public void threadLimitAndRecycledMemory() {
		AbstractDataSet[] joins = new AbstractDataSet[3];
		for (int i = 0; i < joins.length; i++) {
			joins[i] = hashJoin(JoinType.INNER, LEFT, new Object[][] { { 2, "x" }, { 3, "y" }, { 3, "z" } });
			// One next() starts each join, so each join takes a joiner before the next join
			// begins.
			joins[i].innerIterator().next();
		}
		// Two joiners stay open; the third is copied into a store and its joiner released.
		assertNull(joins[1].getStore());
		assertNotNull(joins[2].getStore());
		assertEquals(2, ThreadContext.getCurrent().getEnvironment().getHhjCount());
		// The stored third join still yields all INNER rows.
		assertEquals(INNER, sorted(AlgoExample.rows(joins[2])));
		joins[0].close();
		joins[1].close();
		// Closing the two open joins brings the count back to zero, so each close released its
		// joiner.
		assertEquals(0, ThreadContext.getCurrent().getEnvironment().getHhjCount());
	}

	@Test
	public void buildSideLargerThanMemory() {
		// Take the pooled memory so that the join gets a new one of 1 MB.
		HHJMemCache cache = ThreadContext.getCurrent().getEnvironment().getHHJMemCache();
		cache.acquire();
		cache.acquire();
		// Read as the join's memory size in MB; it is cleared in finally so later tests get the
		// default.
		System.setProperty("algo.join.hhj.memory.mb", "1");
		try {
			String pad = String.join("", Collections.nCopies(100, "p"));
			Object[][] left = new Object[100000][], right = new Object[300000][];
			for (int i = 0; i < right.length; i++) {
				// Each right row carries a 100-character pad, so 300000 right rows far exceed 1 MB
				// once written out.
				right[i] = new Object[] { i, pad };
			}
			for (int i = 0; i < left.length; i++) {
				// Left ids are multiples of 3 up to 299997, all inside right's ids 0 to 299999, so
				// each of the 100000 left rows matches exactly one right row.
				left[i] = new Object[] { i * 3, "l" };
			}
			assertEquals(100000, AlgoExample.rows(hashJoin(JoinType.INNER, left, right)).size());
		} finally {
			System.clearProperty("algo.join.hhj.memory.mb");
		}
	}
}
