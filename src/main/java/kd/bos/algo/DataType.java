/*
 * Column types, each with a display name; acceptsType accepts only the identical type, so
 * IntegerType does not accept LongType.
 */
package kd.bos.algo;

public enum DataType {

	IntegerType("Integer"), LongType("Long"), DoubleType("Double"), BigDecimalType("BigDecimal"), StringType("String"),
	BooleanType("Boolean");

	private String name;

	DataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean acceptsType(DataType other) {
		return this == other;
	}
}
