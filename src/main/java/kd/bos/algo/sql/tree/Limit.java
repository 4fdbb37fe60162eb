/*
 * sql() always prints both values, so Limit(0, 5) gives LIMIT 0, 5, which parses back the same.
 */
package kd.bos.algo.sql.tree;

public class Limit extends Node {

	private final int start;
	private final int length;

	public Limit(int start, int length) {
		this.start = start;
		this.length = length;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	@Override
	public String sql() {
		return "LIMIT " + start + ", " + length;
	}
}
