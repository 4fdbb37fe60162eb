/*
 * Nested-loop join that also emits the unmatched rows its NotInnerType keeps. Each fill() takes
 * one driving row, queues a made row for every probe row with equal keys and marks that probe
 * position in matched. Once the driving side runs out, it sets done and queues the probe rows
 * never marked. _next() takes from the queue that _hasNext() fills.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.BiFunction;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.store.Store;

/**
 * Scans the probe store for every driving row; the unmatched probe rows come at the end.
 */
public class NotInnerNestJoinResult extends InnerRowIterator {

	protected Iterator<Row> drive;
	protected int[] driveCols;
	protected Store probe;
	protected int[] probeCols;
	protected BiFunction<Row, Row, Row> makeRow;
	protected NotInnerType type;
	protected ArrayDeque<Row> rows = new ArrayDeque<>();
	protected boolean done;
	/**
	 * Sized to probe.size() on the first fill. Position i must name the same probe row on every
	 * pass, so the store must read its rows in the same order each time.
	 */
	private boolean[] matched;

	public NotInnerNestJoinResult(Iterator<Row> drive, int[] driveCols, Store probe, RowMeta probeMeta, int[] probeCols,
			BiFunction<Row, Row, Row> makeRow, NotInnerType type) {
		this.drive = drive;
		this.driveCols = driveCols;
		this.probe = probe;
		this.probeCols = probeCols;
		this.makeRow = makeRow;
		this.type = type;
	}

	@Override
	protected boolean _hasNext() {
		// A driving row with no match under Inner queues nothing, so filling goes on. Three
		// driving rows against four probe rows take twelve key comparisons.
		while (rows.isEmpty() && !done) {
			fill();
		}
		return !rows.isEmpty();
	}

	@Override
	protected Row _next() {
		_hasNext();
		return rows.remove();
	}

	// Queues the rows of the next driving row, or at the end the probe rows no driving row matched.
	protected void fill() {
		if (matched == null) {
			matched = new boolean[probe.size()];
		}
		Iterator<Row> iter = probe.getRowIterator();
		if (drive.hasNext()) {
			Row row = drive.next();
			boolean found = false;
			for (int i = 0; iter.hasNext(); i++) {
				Row probeRow = iter.next();
				if (JoinDataSet.compareKeys(row, driveCols, probeRow, probeCols) == 0) {
					matched[i] = found = true;
					rows.add(makeRow.apply(row, probeRow));
				}
			}
			addUnmatchedDrive(row, found);
		} else {
			done = true;
			for (int i = 0; iter.hasNext(); i++) {
				Row probeRow = iter.next();
				if (!matched[i]) {
					addUnmatchedProbe(probeRow);
				}
			}
		}
	}

	protected void addUnmatchedDrive(Row row, boolean found) {
		if (!found && type != NotInnerType.Inner) {
			rows.add(makeRow.apply(row, null));
		}
	}

	protected void addUnmatchedProbe(Row probeRow) {
		if (type != NotInnerType.Outter) {
			rows.add(makeRow.apply(null, probeRow));
		}
	}
}
