/*
 * Runs a small demo over two tables held in memory: employees, keyed by dept, and departments,
 * keyed by code. Each table is an InputDataSet fed by one ArrayInputExecutor. print reads each
 * result through rows, which closes the result and, through it, the inputs it reads. A closed data
 * set refuses to be read again, so every query builds fresh tables by calling employees() and
 * departments() again.
 */
package kd.bos.algo.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.SqlHint;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.dataset.input.InputDataSet;
import kd.bos.algo.dataset.join.JoinDataSetBuilder;
import kd.bos.algo.dataset.sql.SqlDataSet;

/**
 * Joins, an SQL query and a select over two small data sets held in memory.
 */
public class AlgoExample {

	/**
	 * Hands out rows held in memory.
	 */
	public static class ArrayInputExecutor implements InputExecutor<Row> {

		private Object[][] rows;
		/**
		 * Next index to hand out; hasNext turns false once it reaches rows.length.
		 */
		private int pos;

		public ArrayInputExecutor(Object[][] rows) {
			this.rows = rows;
		}

		@Override
		public void open() {
			// Rewinds to the first row, so the same rows can be handed out again after a new open.
			pos = 0;
		}

		@Override
		public boolean hasNext() {
			return pos < rows.length;
		}

		@Override
		public Row next() {
			// Wraps the stored array itself, not a copy of it.
			return new SettableArrayRow(rows[pos++]);
		}

		@Override
		public void close() {
		}
	}

	public static InputDataSet dataSet(Field[] fields, Object[]... rows) {
		return new InputDataSet(new RowMeta(fields), new InputExecutor<?>[] { new ArrayInputExecutor(rows) });
	}

	/**
	 * Reads every row of the data set, then closes it.
	 */
	public static List<List<Object>> rows(DataSet dataSet) {
		List<List<Object>> rows = new ArrayList<>();
		// The cast means this works only for data sets built on AbstractDataSet.
		Iterator<Row> iter = ((AbstractDataSet) dataSet).innerIterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			Object[] values = new Object[row.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.get(i);
			}
			rows.add(Arrays.asList(values));
		}
		// Closing the result also closes every input it reads.
		dataSet.close();
		return rows;
	}

	static InputDataSet employees() {
		Field[] fields = { new Field("id", DataType.IntegerType), new Field("name", DataType.StringType),
				new Field("dept", DataType.StringType), new Field("amount", DataType.BigDecimalType) };
		return dataSet(fields, new Object[] { 1, "Ann", "A", new BigDecimal("120.50") },
				new Object[] { 2, "Bob", "A", new BigDecimal("30") }, new Object[] { 3, "Cid", "B", new BigDecimal("80") },
				new Object[] { 4, "Dan", "B", new BigDecimal("45") }, new Object[] { 5, "Eve", "C", new BigDecimal("5") });
	}

	static InputDataSet departments() {
		Field[] fields = { new Field("code", DataType.StringType), new Field("title", DataType.StringType) };
		return dataSet(fields, new Object[] { "A", "Sales" }, new Object[] { "B", "Research" },
				new Object[] { "D", "Legal" });
	}

	static DataSet join(JoinType type, JoinHint hint) {
		return new JoinDataSetBuilder(employees(), departments(), type, hint).on("dept", "code")
				.select(new String[] { "name", "dept" }, new String[] { "title" }).finish();
	}

	static void print(String title, DataSet dataSet) {
		System.out.println(title + " " + Arrays.toString(dataSet.getRowMeta().getFieldNames()));
		for (List<Object> row : rows(dataSet)) {
			System.out.println("  " + row);
		}
	}

	public static void main(String[] args) {
		print("Inner join", join(JoinType.INNER, new JoinHint()));
		print("Left join", join(JoinType.LEFT, new JoinHint()));
		JoinHint hashJoin = new JoinHint();
		hashJoin.setUseHHJ(true);
		print("Full hash join", join(JoinType.FULL, hashJoin));
		// The grouped sums are A 150.50, B 125 and C 5, so the HAVING clause keeps A and B, with
		// the larger total first.
		print("SQL", new SqlDataSet(employees(), "select dept, count(*) as n, sum(amount) as total from emp "
				+ "group by dept having total > 50 order by total desc", new SqlHint()));
		// twice comes to 241, 160, 90, 60 and 10 for Ann, Cid, Dan, Bob and Eve, which is the
		// order the descending sort gives.
		print("Select", employees().select(new String[] { "name", "amount * 2 as twice" })
				.orderBy(new String[] { "twice desc" }));
	}
}
