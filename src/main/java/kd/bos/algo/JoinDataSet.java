/*
 * Builds a join step by step from key pairs, selected fields and a hint; finish() gives the joined
 * DataSet.
 */
package kd.bos.algo;

public interface JoinDataSet {

	JoinDataSet on(String leftField, String rightField);

	JoinDataSet select(String[] leftFields, String[] rightFields);

	JoinDataSet select(String[] fields);

	JoinDataSet hint(JoinHint hint);

	DataSet finish();
}
