/*
 * Abstract base for one entry of a select list, such as a single column.
 */
package kd.bos.algo.sql.tree;

public abstract class SelectItem extends Node {
}
