/*
 * Abstract base for statement nodes; Query extends it.
 */
package kd.bos.algo.sql.tree;

public abstract class Statement extends Node {
}
