/*
 * Positional access to one row's values, indexed from 0 to size() - 1.
 */
package kd.bos.algo;

public interface Row {

	Object get(int index);

	int size();
}
