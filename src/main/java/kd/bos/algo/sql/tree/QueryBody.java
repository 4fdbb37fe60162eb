/*
 * Abstract base for query bodies, which a Query wraps as its statement.
 */
package kd.bos.algo.sql.tree;

public abstract class QueryBody extends Node {
}
