/*
 * Describes a row's columns in order; a column's position here is the index that Row.get takes.
 */
package kd.bos.algo;

public class RowMeta {

	private Field[] fields;

	public RowMeta(Field[] fields) {
		this.fields = fields;
	}

	/**
	 * Names match case-insensitively.
	 */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getAlias().equalsIgnoreCase(name)) {
				return i;
			}
		}
		// An unknown name throws instead of returning -1, so callers never index with a missing
		// column.
		throw new AlgoException("Field not found: " + name);
	}

	public Field getField(String name) {
		return fields[getFieldIndex(name)];
	}

	public String[] getFieldNames() {
		String[] names = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			names[i] = fields[i].getAlias();
		}
		return names;
	}

	public Field[] getFields() {
		// Returns the internal array itself, so changing it changes this meta.
		return fields;
	}

	public int getFieldCount() {
		return fields.length;
	}
}
