/*
 * Base of the syntax tree. A node keeps its children in a fixed-size list made from the
 * constructor's arguments, and toString() is its SQL text.
 */
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public abstract class Node {

	private final List<Node> children;

	protected Node(Node... children) {
		this.children = Arrays.asList(children);
	}

	public List<Node> getChildren() {
		return children;
	}

	public Node getChild(int i) {
		return children.get(i);
	}

	/**
	 * Text that parses back to this node.
	 */
	public abstract String sql();

	@Override
	public String toString() {
		return sql();
	}

	/**
	 * Joins the nodes' SQL with commas, as in a, b + 1.
	 */
	static String join(List<? extends Node> nodes) {
		return nodes.stream().map(Node::sql).collect(Collectors.joining(", "));
	}
}
