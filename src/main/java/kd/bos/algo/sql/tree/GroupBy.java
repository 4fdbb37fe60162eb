/*
 * Wraps one GroupingElement and prints it after GROUP BY. The element is not passed to Node, so
 * getChildren() is empty.
 */
package kd.bos.algo.sql.tree;

import java.util.Collections;
import java.util.List;

public class GroupBy extends Node {

	private final GroupingElement element;

	public GroupBy(GroupingElement element) {
		this.element = element;
	}

	public List<GroupingElement> getGroupingElements() {
		return Collections.singletonList(element);
	}

	@Override
	public String sql() {
		return "GROUP BY " + element.sql();
	}
}
