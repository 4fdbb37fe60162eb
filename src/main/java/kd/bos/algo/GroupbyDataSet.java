/*
 * Aggregate calls chained on a grouping; each call returns a GroupbyDataSet so calls can be
 * chained, and finish() ends the chain with the grouped DataSet.
 */
package kd.bos.algo;

public interface GroupbyDataSet {

	GroupbyDataSet count();

	GroupbyDataSet count(String alias);

	GroupbyDataSet sum(String field);

	GroupbyDataSet sum(String field, String alias);

	GroupbyDataSet max(String field);

	GroupbyDataSet max(String field, String alias);

	GroupbyDataSet min(String field);

	GroupbyDataSet min(String field, String alias);

	GroupbyDataSet avg(String field);

	GroupbyDataSet avg(String field, String alias);

	GroupbyDataSet agg(CustomAggFunction<?> func, String field, String alias);

	DataSet finish();
}
