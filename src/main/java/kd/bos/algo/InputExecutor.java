package kd.bos.algo;

/**
 * A caller's source of rows.
 */
public interface InputExecutor<T extends Row> {

	void open();

	boolean hasNext();

	T next();

	void close();
}
