/*
 * The * select item; the parser also uses it as a function's * argument.
 */
package kd.bos.algo.sql.tree;

public class AllColumns extends SelectItem {

	@Override
	public String sql() {
		return "*";
	}
}
