/*
 * Shared base of the join nodes: the constructor takes the key pairs and field lists from the
 * builder, and subclasses supply createIterator. Key names become ascending order items for each
 * side; these give the key column positions and the sort orders the joins use. The row meta is
 * built lazily and also fixes the selected column positions that makeTargetRow copies, so the meta
 * must exist before any row is made. compareKeys is the key test the subclasses use both to match
 * rows and to walk sorted runs.
 */
package kd.bos.algo.dataset.join;

import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.util.Tuple2;

/**
 * A join of two inputs: its rows are the selected left fields, then the selected right fields.
 */
public abstract class JoinDataSet extends AbstractDataSet {

	/**
	 * A one-column comparator that compareKeys reuses by wrapping each key value in a row of one
	 * value.
	 */
	private static final RowOrderComparator KEY_ORDER = new RowOrderComparator(new int[] { 0 }, new boolean[1]);

	protected OrderItem[] leftOrderItems;
	protected OrderItem[] rightOrderItems;
	private String[] leftFields;
	private String[] rightFields;
	/**
	 * Set by createTargetRowMeta, not by the constructor, and null until the meta is built.
	 */
	private int[] leftIndexes;
	private int[] rightIndexes;

	public JoinDataSet(String name, AbstractDataSet left, AbstractDataSet right, JoinDataSetBuilder builder) {
		super(name, left, right);
		List<Tuple2<String, String>> onList = builder.getOnList();
		// One ascending order item per on-pair for each side, so both sides list their keys in the
		// same pair order.
		leftOrderItems = new OrderItem[onList.size()];
		rightOrderItems = new OrderItem[onList.size()];
		for (int i = 0; i < onList.size(); i++) {
			leftOrderItems[i] = new OrderItem(onList.get(i).t1, true);
			rightOrderItems[i] = new OrderItem(onList.get(i).t2, true);
		}
		leftFields = builder.getLeftFields();
		rightFields = builder.getRightFields();
	}

	public OrderItem[] getLeftOrderItems() {
		return leftOrderItems;
	}

	public OrderItem[] getRightOrderItems() {
		return rightOrderItems;
	}

	public int[] getLeftJoinOnColumns() {
		return columns(getLeftDataSet().getRowMeta(), leftOrderItems);
	}

	public int[] getRightJoinOnColumns() {
		return columns(getRightDataSet().getRowMeta(), rightOrderItems);
	}

	private static int[] columns(RowMeta rowMeta, OrderItem[] items) {
		int[] columns = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			columns[i] = rowMeta.getFieldIndex(items[i].expr);
		}
		return columns;
	}

	public AbstractDataSet getLeftDataSet() {
		return getInput(0);
	}

	public AbstractDataSet getRightDataSet() {
		return getInput(1);
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		Field[] left = getLeftDataSet().getRowMeta().getFields();
		Field[] right = getRightDataSet().getRowMeta().getFields();
		leftIndexes = indexes(getLeftDataSet().getRowMeta(), leftFields);
		rightIndexes = indexes(getRightDataSet().getRowMeta(), rightFields);
		// Left fields name and dept with right field title give a 3-column meta, with title at
		// position 2.
		Field[] fields = new Field[leftIndexes.length + rightIndexes.length];
		for (int i = 0; i < leftIndexes.length; i++) {
			fields[i] = left[leftIndexes[i]];
		}
		for (int i = 0; i < rightIndexes.length; i++) {
			fields[leftIndexes.length + i] = right[rightIndexes[i]];
		}
		return new RowMeta(fields);
	}

	// A null list selects every field.
	private static int[] indexes(RowMeta rowMeta, String[] fields) {
		int[] indexes = new int[fields == null ? rowMeta.getFieldCount() : fields.length];
		for (int i = 0; i < indexes.length; i++) {
			indexes[i] = fields == null ? i : rowMeta.getFieldIndex(fields[i]);
		}
		return indexes;
	}

	public Row makeTargetRow(Row left, Row right) {
		// Called for its side effect: building the meta also sets leftIndexes and rightIndexes.
		getRowMeta();
		Object[] values = new Object[leftIndexes.length + rightIndexes.length];
		// A null row leaves that side's columns null; Legal with no employee gives [null, null,
		// Legal].
		for (int i = 0; left != null && i < leftIndexes.length; i++) {
			values[i] = left.get(leftIndexes[i]);
		}
		for (int i = 0; right != null && i < rightIndexes.length; i++) {
			values[leftIndexes.length + i] = right.get(rightIndexes[i]);
		}
		return new SettableArrayRow(values);
	}

	/**
	 * The same row, built with the arguments swapped, for callers that hold the right row first.
	 */
	public Row makeTargetRowX(Row right, Row left) {
		return makeTargetRow(left, right);
	}

	public String getSpanTag() {
		return name;
	}

	/**
	 * Compares the keys of two rows by RowOrderComparator's rule: 0 when equal, null equal to null.
	 */
	static int compareKeys(Row a, int[] aColumns, Row b, int[] bColumns) {
		// Keys are compared pair by pair and the first unequal pair decides; the loop runs over
		// aColumns, so bColumns needs at least as many entries.
		for (int i = 0; i < aColumns.length; i++) {
			int r = KEY_ORDER.compare(new SettableArrayRow(new Object[] { a.get(aColumns[i]) }),
					new SettableArrayRow(new Object[] { b.get(bColumns[i]) }));
			if (r != 0) {
				return r;
			}
		}
		return 0;
	}

	@Override
	protected void realClose() {
	}
}
