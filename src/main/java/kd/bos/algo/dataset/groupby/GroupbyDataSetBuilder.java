/*
 * Builds a grouping step. The constructor resolves the group fields; each aggregate call adds a
 * function, its argument column and its output field; finish wraps all of this in a data set node
 * whose iterator does the work. That iterator reads the whole input before it returns, keeping one
 * array of running values per distinct key in first-seen order, and then emits the rows. count,
 * sum, max, min and avg share one built-in function class that switches on its name.
 */
package kd.bos.algo.dataset.groupby;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.sql.tree.BinaryExpr;

/**
 * Collects the aggregate calls; finish() gives one row per group: the group fields, then one field per call.
 */
public class GroupbyDataSetBuilder implements GroupbyDataSet {

	private final AbstractDataSet input;
	/**
	 * Input column positions of the group fields, in the order given; these fields are also the
	 * first output columns.
	 */
	private final int[] groupIndexes;
	/**
	 * Output fields: the group fields first, then one field per aggregate in call order.
	 */
	private final List<Field> fields = new ArrayList<>();
	private final List<CustomAggFunction<Object>> funcs = new ArrayList<>();
	/**
	 * Argument column of each aggregate, or -1 when no field was given, as with count.
	 */
	private final List<Integer> argIndexes = new ArrayList<>();

	public GroupbyDataSetBuilder(AbstractDataSet input, String[] groupFields) {
		this.input = input;
		// A null list is treated as an empty one.
		groupIndexes = new int[groupFields == null ? 0 : groupFields.length];
		for (int i = 0; i < groupIndexes.length; i++) {
			groupIndexes[i] = input.getRowMeta().getFieldIndex(groupFields[i]);
			fields.add(input.getRowMeta().getFields()[groupIndexes[i]]);
		}
	}

	@Override
	public GroupbyDataSet count() {
		return count("count");
	}

	@Override
	public GroupbyDataSet count(String alias) {
		return agg(new Builtin("count", DataType.LongType), null, alias);
	}

	@Override
	public GroupbyDataSet sum(String field) {
		return sum(field, field);
	}

	@Override
	public GroupbyDataSet sum(String field, String alias) {
		// sum always reports BigDecimal, whatever the input type.
		return agg(new Builtin("sum", DataType.BigDecimalType), field, alias);
	}

	@Override
	public GroupbyDataSet max(String field) {
		return max(field, field);
	}

	@Override
	public GroupbyDataSet max(String field, String alias) {
		// max and min keep the input field's own type.
		return agg(new Builtin("max", input.getRowMeta().getField(field).getDataType()), field, alias);
	}

	@Override
	public GroupbyDataSet min(String field) {
		return min(field, field);
	}

	@Override
	public GroupbyDataSet min(String field, String alias) {
		return agg(new Builtin("min", input.getRowMeta().getField(field).getDataType()), field, alias);
	}

	@Override
	public GroupbyDataSet avg(String field) {
		return avg(field, field);
	}

	@Override
	public GroupbyDataSet avg(String field, String alias) {
		// avg always reports Double.
		return agg(new Builtin("avg", DataType.DoubleType), field, alias);
	}

	@SuppressWarnings("unchecked")
	@Override
	public GroupbyDataSet agg(CustomAggFunction<?> func, String field, String alias) {
		argIndexes.add(field == null ? -1 : input.getRowMeta().getFieldIndex(field));
		fields.add(new Field(alias, func.getResultType()));
		funcs.add((CustomAggFunction<Object>) func);
		return this;
	}

	@Override
	public DataSet finish() {
		return new AbstractDataSet("GroupBy", input) {

			@Override
			protected RowMeta createTargetRowMeta() {
				return new RowMeta(fields.toArray(new Field[0]));
			}

			@Override
			protected InnerRowIterator createIterator() {
				Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
				// With no group fields the single group exists before any row is read, so an empty
				// input still yields one row: count 0 and null for every other aggregate.
				if (groupIndexes.length == 0) {
					groups.put(Collections.emptyList(), newAggValues());
				}
				InnerRowIterator iter = input.innerIterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					Object[] key = new Object[groupIndexes.length];
					for (int i = 0; i < key.length; i++) {
						key[i] = row.get(groupIndexes[i]);
					}
					// The key list compares by element equality, so rows with equal group values
					// share one values array; grouping employees by dept gives groups A, B and C
					// in that order.
					Object[] values = groups.computeIfAbsent(Arrays.asList(key), k -> newAggValues());
					for (int i = 0; i < values.length; i++) {
						// Each function returns the new running value, which replaces the old one;
						// count ignores the argument.
						values[i] = funcs.get(i).addValue(values[i], argIndexes.get(i) < 0 ? null : row.get(argIndexes.get(i)));
					}
				}
				List<Row> rows = new ArrayList<>();
				for (Map.Entry<List<Object>, Object[]> group : groups.entrySet()) {
					// Copying the key into an array of the full output width leaves null slots for
					// the aggregates; for example, one group field and two aggregates give a width
					// of 3.
					Object[] values = Arrays.copyOf(group.getKey().toArray(), fields.size());
					for (int i = 0; i < funcs.size(); i++) {
						values[groupIndexes.length + i] = funcs.get(i).getResult(group.getValue()[i]);
					}
					rows.add(new SettableArrayRow(values));
				}
				return InnerRowIterator.wrapper(rows.iterator());
			}

			@Override
			protected void realClose() {
			}
		};
	}

	private Object[] newAggValues() {
		// Each group gets fresh values; avg's array is changed in place, so groups must never
		// share one.
		return funcs.stream().map(CustomAggFunction::newAggValue).toArray();
	}

	/**
	 * count, sum, max, min and avg; all but count skip nulls.
	 */
	private static class Builtin extends CustomAggFunction<Object> {

		private final String name;

		Builtin(String name, DataType resultType) {
			super(resultType);
			this.name = name;
		}

		@Override
		public Object newAggValue() {
			// count starts at 0, avg at a {sum, count} pair, and the rest at null, meaning no
			// value yet.
			return name.equals("count") ? 0L : name.equals("avg") ? new double[2] : null;
		}

		@Override
		public Object addValue(Object aggValue, Object value) {
			if (name.equals("count")) {
				return (Long) aggValue + 1;
			}
			if (value == null) {
				return aggValue;
			}
			switch (name) {
			case "sum":
				// Going through the string keeps the exact decimal: 120.50 plus 30 gives 150.50.
				BigDecimal v = new BigDecimal(value.toString());
				return aggValue == null ? v : v.add((BigDecimal) aggValue);
			case "avg":
				double[] sumAndCount = (double[]) aggValue;
				sumAndCount[0] += ((Number) value).doubleValue();
				sumAndCount[1]++;
				return sumAndCount;
			default:
				// The first non-null value is taken as it is; a later value replaces it only if
				// strictly greater for max or strictly less for min, so ties keep the earlier
				// value.
				int c = aggValue == null ? 0 : BinaryExpr.compare(value, aggValue);
				return aggValue == null || (name.equals("max") ? c > 0 : c < 0) ? value : aggValue;
			}
		}

		@Override
		public Object getResult(Object aggValue) {
			if (!name.equals("avg")) {
				return aggValue;
			}
			double[] sumAndCount = (double[]) aggValue;
			// A group whose values were all null averages to null rather than NaN.
			return sumAndCount[1] == 0 ? null : sumAndCount[0] / sumAndCount[1];
		}
	}
}
