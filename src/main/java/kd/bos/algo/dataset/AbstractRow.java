package kd.bos.algo.dataset;

import kd.bos.algo.Row;

public abstract class AbstractRow implements Row {

	/**
	 * A copy that keeps the current values, for rows that are overwritten as they are read.
	 */
	public AbstractRow persist() {
		Object[] values = new Object[size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = get(i);
		}
		return new SettableArrayRow(values);
	}
}
