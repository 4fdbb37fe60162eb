/*
 * Holds the sort items of an ORDER BY clause and prints them back as SQL after the ORDER BY
 * keyword.
 */
package kd.bos.algo.sql.tree;

import java.util.List;

public class OrderBy extends Node {

	private final List<SortItem> sortItems;

	public OrderBy(List<SortItem> sortItems) {
		this.sortItems = sortItems;
	}

	public List<SortItem> getSortItems() {
		return sortItems;
	}

	@Override
	public String sql() {
		return "ORDER BY " + join(sortItems);
	}
}
