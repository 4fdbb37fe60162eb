package kd.bos.algox;

/**
 * A row as the hash join's flink table holds it.
 */
public class RowX {

	private Object[] values;

	public RowX(Object[] values) {
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}
}
