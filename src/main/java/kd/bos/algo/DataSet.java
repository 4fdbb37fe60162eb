package kd.bos.algo;

public interface DataSet {

	RowMeta getRowMeta();

	DataSet filter(String condition);

	DataSet select(String[] items);

	/**
	 * Items are "field" or "field ASC|DESC".
	 */
	DataSet orderBy(String[] items);

	/**
	 * Null fields make one group of all rows.
	 */
	GroupbyDataSet groupBy(String[] fields);

	DataSet limit(int start, int length);

	void close();
}
