/*
 * Runs SQL and DataSet operations over an eight-row in-memory data set. It covers full queries
 * with where, group by, having, order and limit; select and filter expressions; aggregate result
 * types and layout; a custom aggregate registered through SqlHint; and the message for each
 * rejected query. Row 5 has a null name and row 7 a null amount, so null handling is covered too.
 */
package kd.bos.algo.dataset.sql;

import static java.util.Arrays.asList;
import static kd.bos.algo.example.AlgoExample.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.input.InputDataSet;
import kd.bos.algo.example.AlgoExample;

public class SqlDataSetTest {

	private static InputDataSet ds() {
		Field[] fields = { new Field("id", DataType.IntegerType), new Field("name", DataType.StringType),
				new Field("dept", DataType.StringType), new Field("amount", DataType.BigDecimalType) };
		return AlgoExample.dataSet(fields, new Object[] { 1, "Ann", "A", dec("120.50") }, new Object[] { 2, "Bob", "A", dec("30") },
				new Object[] { 3, "Cid", "B", dec("80") }, new Object[] { 4, "Dan", "B", dec("15") },
				new Object[] { 5, null, "C", dec("5") }, new Object[] { 6, "Fay", "C", dec("150") },
				new Object[] { 7, "Gus", "D", null }, new Object[] { 8, "Hal", "D", dec("200") });
	}

	private static BigDecimal dec(String s) {
		return new BigDecimal(s);
	}

	private static List<List<Object>> sql(String sql, SqlHint hint) {
		return rows(new SqlDataSet(ds(), sql, hint));
	}

	@Test
	public void sql() {
		// WHERE drops Eve (C sums 150, not 155), HAVING drops B (95), LIMIT keeps the top two after sorting.
		assertEquals(asList(asList("D", dec("200")), asList("A", dec("150.50"))),
				sql("SELECT dept, sum(amount) as total from t where amount > 10 group by dept having total > 100 order by total desc limit 2", new SqlHint()));
		// Dept A holds ids 1 and 2; limit 1, 2 skips one and takes up to two, leaving id 2 with
		// amount 30 doubled to 60. The query also shows that FROM may be left out.
		assertEquals(asList(asList("Bob", dec("60"))),
				sql("select name, amount * 2 as twice where dept = 'A' order by name limit 1, 2", new SqlHint()));
		// select * returns all four fields in declared order.
		assertEquals(asList(asList(8, "Hal", "D", dec("200"))), sql("select * where id = 8", new SqlHint()));
	}

	@Test
	public void select() {
		// An expression without an alias is named by its SQL text, as in -id * 2.
		DataSet ds = ds().select(new String[] { "id", "amount + 1 as next", "-id * 2" });
		assertArrayEquals(new String[] { "id", "next", "-id * 2" }, ds.getRowMeta().getFieldNames());
		List<List<Object>> rows = rows(ds);
		// 120.50 + 1 = 121.50 and -1 * 2 = -2.
		assertEquals(asList(1, dec("121.50"), -2), rows.get(0));
		// Row 7 has a null amount, so amount + 1 is null.
		assertEquals(asList(7, null, -14), rows.get(6));
	}

	@Test
	public void groupingLayout() {
		// Columns follow the select order even with the aggregate first. A gives 120.50 + 30 =
		// 150.50, and D gives 200 because row 7's null amount is skipped.
		assertEquals(asList(asList(dec("150.50"), "A"), asList(dec("95"), "B"), asList(dec("155"), "C"), asList(dec("200"), "D")),
				sql("select sum(amount) as s, dept group by dept", new SqlHint()));
		SqlDataSet all = new SqlDataSet(ds(), "select count(*), max(amount), min(amount), avg(amount)", new SqlHint());
		// count gives Long, max and min keep BigDecimal, and avg gives Double.
		assertEquals(asList(DataType.LongType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.DoubleType),
				asList(all.getRowMeta().getFields()).stream().map(Field::getDataType).collect(Collectors.toList()));
		List<Object> row = rows(all).get(0);
		assertEquals(asList(8L, dec("200"), dec("5")), row.subList(0, 3));
		// avg is taken over the seven non-null amounts: 600.5 / 7.
		assertEquals(600.5 / 7, (Double) row.get(3), 1e-9);
		// With no matching rows, one row still comes back, with count 0 and a null sum.
		assertEquals(asList(asList(0L, null)), sql("select count(*) as n, sum(amount) as s where id > 100", new SqlHint()));
		DataSet grouped = ds().groupBy(new String[] { "dept" }).count().sum("amount", "s").finish();
		// The builder's count aggregate is named count.
		assertArrayEquals(new String[] { "dept", "count", "s" }, grouped.getRowMeta().getFieldNames());
		// D has two rows, so count is 2, and the sum is 200 because row 7's null amount is
		// skipped.
		assertEquals(asList("D", 2L, dec("200")), rows(grouped).get(3));
		SqlDataSet aliased = new SqlDataSet(ds(), "select dept as d, count(*) as n group by dept", new SqlHint());
		assertArrayEquals(new String[] { "d", "n" }, aliased.getRowMeta().getFieldNames());
		assertEquals(asList("A", 2L), rows(aliased).get(0));
		// An expression over group-by fields is allowed beside them: id * 2 = 4 for id 2.
		assertEquals(asList(asList("A", 2, 4)), sql("select dept, id, id * 2 as twice where id = 2 group by dept, id", new SqlHint()));
	}

	@Test
	public void customAggregate() {
		SqlHint hint = new SqlHint();
		// Registered as concat but called as CONCAT, so the test expects the name lookup to ignore
		// case.
		hint.addAggFunction("concat", new CustomAggFunction<StringBuilder>(DataType.StringType) {
			public StringBuilder newAggValue() {
				return new StringBuilder();
			}

			public StringBuilder addValue(StringBuilder names, Object value) {
				// Puts a comma before every value but the first; a null value is appended as the
				// text null.
				return names.append(names.length() > 0 ? "," : "").append(value);
			}

			public Object getResult(StringBuilder names) {
				return names.toString();
			}
		});
		// Row 5's null name shows up as null in C's result.
		assertEquals(asList(asList("A", "Ann,Bob"), asList("B", "Cid,Dan"), asList("C", "null,Fay"), asList("D", "Gus,Hal")),
				sql("select dept, CONCAT(name) group by dept", hint));
	}

	@Test
	public void filterAndLimit() {
		// Drops row 5 for its null name and row 7 for its null amount.
		assertEquals(asList(1, 2, 3, 4, 6, 8), ids(ds().filter("amount >= 5 and name is not null")));
		// Skips one row and takes two, giving ids 2 and 3.
		assertEquals(asList(2, 3), ids(ds().limit(1, 2)));
		// A true side decides OR and a false side decides AND, though the other side is null.
		assertEquals(asList(5), ids(ds().filter("id = 5 or name = 'x'")));
		// For id 1, name = 'x' is false, so the AND is false and NOT keeps the row; in row 5, id =
		// 1 is false, so its null name does not matter.
		assertEquals(asList(1, 2, 3, 4, 5, 6, 7, 8), ids(ds().filter("not (id = 1 and name = 'x')")));
	}

	private static List<Object> ids(DataSet ds) {
		return rows(ds).stream().map(r -> r.get(0)).collect(Collectors.toList());
	}

	@Test
	public void errors() {
		// Each case pairs a query with the prefix its error message must start with.
		String[][] cases = { { "select distinct dept", "Distinct is not supported." },
				{ "select *, count(*)", "Illegal '*' in aggregation statement" },
				{ "select name, count(*)", "Only aggregator expressions supported" },
				{ "select name, sum(amount) group by dept", "Select field 'name' is illegal or not in group by fields" },
				{ "select dept, foo(amount) group by dept", "Not support aggregate function: foo" },
				{ "select id as x, name as x", "Duplicated field: x" }, { "select foo", "Field not found: foo" },
				{ "select upper(name)", "Not support function: upper" }, { "select id from", "Syntax error at ''" },
				{ "select 'a", "Syntax error at ''a'" }, { "select id order by id + 0 desc", "Field not found: id + 0" } };
		for (String[] c : cases) {
			try {
				// Construction and reading both sit inside the try, so an error raised by either
				// one counts.
				rows(new SqlDataSet(ds(), c[0], new SqlHint()));
				// fail throws AssertionError, which is not a RuntimeException, so it escapes the
				// catch and fails the test.
				fail(c[0]);
			} catch (RuntimeException e) {
				assertTrue(c[0] + ": " + e.getMessage(), e.getMessage().startsWith(c[1]));
			}
		}
	}
}
