/*
 * Common iterator type for data set rows: subclasses supply _hasNext and _next, and wrapper adapts
 * any other row iterator to this type.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;

public abstract class InnerRowIterator implements Iterator<Row> {

	protected abstract boolean _hasNext();

	protected abstract Row _next();

	@Override
	public boolean hasNext() {
		return _hasNext();
	}

	@Override
	public Row next() {
		return _next();
	}

	public static InnerRowIterator wrapper(Iterator<Row> iter) {
		// An iterator that already has this type is returned unchanged, which avoids an extra
		// layer of wrapping.
		if (iter instanceof InnerRowIterator) {
			return (InnerRowIterator) iter;
		}
		return new InnerRowIterator() {
			@Override
			protected boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			protected Row _next() {
				return iter.next();
			}
		};
	}
}
