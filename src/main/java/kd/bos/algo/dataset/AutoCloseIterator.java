/*
 * Pairs a row iterator with the resource behind it, such as a sorted store, so the rows and their
 * release go together.
 */
package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.util.resource.Resource;

/**
 * Closes the resource once, when the rows run out.
 */
public class AutoCloseIterator implements Iterator<Row> {

	private Resource resource;
	private Iterator<Row> iter;
	private boolean closed;

	public AutoCloseIterator(Resource resource, Iterator<Row> iter) {
		this.resource = resource;
		this.iter = iter;
	}

	@Override
	public boolean hasNext() {
		boolean hasNext = iter.hasNext();
		// A reader that stops before the end never reaches this close.
		if (!hasNext && !closed) {
			closed = true;
			resource.close();
		}
		return hasNext;
	}

	@Override
	public Row next() {
		return iter.next();
	}
}
