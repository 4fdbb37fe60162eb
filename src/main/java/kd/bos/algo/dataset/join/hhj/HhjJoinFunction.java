package kd.bos.algo.dataset.join.hhj;

import kd.bos.algo.Row;
import kd.bos.algox.RowX;

/**
 * Makes the result row of a probe row and a build row; either may be null on an outer side.
 */
public interface HhjJoinFunction {

	Row join(RowX probe, RowX build);
}
