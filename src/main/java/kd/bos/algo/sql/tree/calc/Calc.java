/*
 * A compiled expression, evaluated against the current row and a previous row.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

public interface Calc {

	Object execute(Row row, Row preRow);
}
