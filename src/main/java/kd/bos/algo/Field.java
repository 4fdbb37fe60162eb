/*
 * A named, typed column; RowMeta matches the alias, ignoring case, when it looks fields up.
 */
package kd.bos.algo;

public class Field {

	private String alias;
	private DataType dataType;

	public Field(String alias, DataType dataType) {
		this.alias = alias;
		this.dataType = dataType;
	}

	public String getAlias() {
		return alias;
	}

	public DataType getDataType() {
		return dataType;
	}
}
