/*
 * Checks JoinDataSetBuilder for each join type against hand-computed rows, across the strategies
 * picked by hints, stored inputs and input size, and checks that bad builder use throws. Results
 * are rendered as strings and sorted, so strategies that emit rows in different orders compare
 * equal.
 */
package kd.bos.algo.dataset.join;

import static kd.bos.algo.JoinType.CROSS;
import static kd.bos.algo.JoinType.FULL;
import static kd.bos.algo.JoinType.INNER;
import static kd.bos.algo.JoinType.LEFT;
import static kd.bos.algo.JoinType.RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.example.AlgoExample;

public class JoinTest {

	private static final Field[] FIELDS = { new Field("id", DataType.IntegerType), new Field("name", DataType.StringType) };
	/**
	 * Left id 2 (b and c) meets right id 2 (x and z), giving 2 × 2 = 4 rows.
	 */
	private static final List<String> MATCHED = Arrays.asList("[2, b, 2, x]", "[2, b, 2, z]", "[2, c, 2, x]", "[2, c, 2, z]");
	/**
	 * Left ids 1 and 4 have no right match.
	 */
	private static final List<String> LEFT_ONLY = Arrays.asList("[1, a, null, null]", "[4, d, null, null]");
	/**
	 * Right ids 3, 5 and 6 have no left match.
	 */
	private static final List<String> RIGHT_ONLY = Arrays.asList("[null, null, 3, y]", "[null, null, 5, w]", "[null, null, 6, v]");

	private static AbstractDataSet leftInput() {
		return AlgoExample.dataSet(FIELDS, new Object[] { 1, "a" }, new Object[] { 2, "b" }, new Object[] { 4, "d" },
				new Object[] { 2, "c" });
	}

	private static AbstractDataSet rightInput() {
		return AlgoExample.dataSet(FIELDS, new Object[] { 2, "x" }, new Object[] { 3, "y" }, new Object[] { 2, "z" },
				new Object[] { 5, "w" }, new Object[] { 6, "v" });
	}

	// Rows of ids from..to-1, each with the given name.
	private static AbstractDataSet range(int from, int to, String name) {
		// range(2, 5, "x") gives ids 2, 3 and 4.
		Object[][] rows = new Object[to - from][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Object[] { from + i, name };
		}
		return AlgoExample.dataSet(FIELDS, rows);
	}

	private static AbstractDataSet stored(AbstractDataSet dataSet) {
		// Materializes the input into a store before the join, so the join sees a stored input.
		dataSet.ensureStore();
		return dataSet;
	}

	private static List<String> join(AbstractDataSet left, AbstractDataSet right, JoinType type, JoinHint hint) {
		// Joins on id and keeps both sides' id and name, so rows look like [2, b, 2, x].
		DataSet joined = new JoinDataSetBuilder(left, right, type, hint).on("id", "id")
				.select(new String[] { "id", "name" }, new String[] { "id", "name" }).finish();
		return AlgoExample.rows(joined).stream().map(Object::toString).sorted().collect(Collectors.toList());
	}

	private static List<String> expected(JoinType type) {
		List<String> rows = new ArrayList<>(MATCHED);
		rows.addAll(type == LEFT || type == FULL ? LEFT_ONLY : Collections.emptyList());
		rows.addAll(type == RIGHT || type == FULL ? RIGHT_ONLY : Collections.emptyList());
		Collections.sort(rows);
		return rows;
	}

	// Rows of range(0, 5100, "l") joined with range(2500, 7700, "r").
	private static List<String> bigExpected(JoinType type) {
		List<String> rows = new ArrayList<>();
		// Walks every id either side holds: left has 0 to 5099 and right 2500 to 7699, overlapping
		// in 2500 to 5099.
		for (int id = 0; id < 7700; id++) {
			boolean left = id < 5100, right = id >= 2500;
			// FULL keeps every id and LEFT keeps left ids; any other type keeps right ids, and
			// only LEFT, RIGHT and FULL are passed in.
			if (type == FULL || (type == LEFT ? left : right)) {
				// Under LEFT, id 100 gives [100, l, null, null], and id 3000 gives [3000, l, 3000,
				// r].
				rows.add("[" + (left ? id + ", l" : "null, null") + ", " + (right ? id + ", r" : "null, null") + "]");
			}
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void innerJoin() {
		assertEquals(expected(INNER), join(leftInput(), rightInput(), INNER, new JoinHint()));
	}

	@Test
	public void leftJoin() {
		assertEquals(expected(LEFT), join(leftInput(), rightInput(), LEFT, new JoinHint()));
		// A null hint is taken as no hint.
		assertEquals(expected(LEFT), join(leftInput(), rightInput(), LEFT, null));
	}

	@Test
	public void rightJoin() {
		assertEquals(expected(RIGHT), join(leftInput(), rightInput(), RIGHT, new JoinHint()));
	}

	@Test
	public void fullJoin() {
		assertEquals(expected(FULL), join(leftInput(), rightInput(), FULL, new JoinHint()));
	}

	@Test
	public void crossJoin() {
		DataSet joined = new JoinDataSetBuilder(leftInput(), rightInput(), CROSS, new JoinHint()).finish();
		// Without select, a cross join keeps both sides' two fields.
		assertEquals(4, joined.getRowMeta().getFieldCount());
		List<List<Object>> rows = AlgoExample.rows(joined);
		// 4 left rows by 5 right rows give 20 rows, all distinct.
		assertEquals(20, rows.size());
		assertEquals(20, new HashSet<>(rows).size());
	}

	@Test
	public void everyBranchGivesTheSameRows() {
		JoinHint merge = new JoinHint();
		merge.setUseMerge(true);
		JoinHint nest = new JoinHint();
		nest.setUseNest(true);
		for (JoinType type : new JoinType[] { LEFT, RIGHT, FULL }) {
			// Merge, nest with the larger right driving, right streamed against the stored left.
			assertEquals(expected(type), join(leftInput(), rightInput(), type, merge));
			assertEquals(expected(type), join(stored(leftInput()), stored(rightInput()), type, new JoinHint()));
			assertEquals(expected(type), join(stored(leftInput()), rightInput(), type, new JoinHint()));
			// Over the threshold of 5000: merge with the larger right driving.
			assertEquals(bigExpected(type), join(range(0, 5100, "l"), range(2500, 7700, "r"), type, new JoinHint()));
		}
		// Nest when hinted, once as it scans the probe store for every row.
		assertEquals(bigExpected(FULL), join(stored(range(0, 5100, "l")), range(2500, 7700, "r"), FULL, nest));
	}

	@Test
	public void builderChecks() {
		// Each case must throw AlgoException: joining id to name, select with a null right field
		// list before on, and finish on a LEFT join without select.
		assertThrows(AlgoException.class,
				() -> new JoinDataSetBuilder(leftInput(), rightInput(), LEFT, new JoinHint()).on("id", "name"));
		assertThrows(AlgoException.class, () -> new JoinDataSetBuilder(leftInput(), rightInput(), LEFT, new JoinHint())
				.select(new String[] { "id" }, null).finish());
		assertThrows(AlgoException.class,
				() -> new JoinDataSetBuilder(leftInput(), rightInput(), LEFT, new JoinHint()).on("id", "id").finish());
	}
}
