/*
 * Row over an array that it holds by reference, so setValue and outside changes to that array show
 * through to each other.
 */
package kd.bos.algo.dataset;

import kd.bos.algo.RowMeta;

public class SettableArrayRow extends AbstractRow {

	private Object[] values;

	public SettableArrayRow(RowMeta rowMeta) {
		// A row sized to the meta starts with every value null.
		this(new Object[rowMeta.getFieldCount()]);
	}

	public SettableArrayRow(Object[] values) {
		this.values = values;
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public int size() {
		return values.length;
	}
}
