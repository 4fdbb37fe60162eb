/*
 * Holds the select list and the distinct flag, and prints SELECT, then DISTINCT when the flag is
 * set, then the items joined by the inherited helper.
 */
package kd.bos.algo.sql.tree;

import java.util.List;

public class Select extends Node {

	private final boolean distinct;
	private final List<SelectItem> selectItems;

	public Select(boolean distinct, List<SelectItem> selectItems) {
		this.distinct = distinct;
		this.selectItems = selectItems;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<SelectItem> getSelectItems() {
		return selectItems;
	}

	@Override
	public String sql() {
		return "SELECT " + (distinct ? "DISTINCT " : "") + join(selectItems);
	}
}
