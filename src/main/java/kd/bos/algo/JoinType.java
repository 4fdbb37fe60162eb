/*
 * Join kinds, each with a display name returned by getName, such as "LeftJoin" for LEFT.
 */
package kd.bos.algo;

public enum JoinType {

	INNER("InnerJoin"), LEFT("LeftJoin"), RIGHT("RightJoin"), FULL("FullJoin"), CROSS("CrossJoin");

	private String name;

	JoinType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
