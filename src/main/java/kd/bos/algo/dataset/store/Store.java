/*
 * Row storage that is written to, read back through iterators, counted and closed.
 */
package kd.bos.algo.dataset.store;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface Store {

	RowMeta getRowMeta();

	void write(Row row);

	void write(Iterator<Row> iter);

	Iterator<Row> getRowIterator();

	int size();

	void checkClosed();

	void close();
}
