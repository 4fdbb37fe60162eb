/*
 * Produces a non-inner merge join on demand: each call to fill consumes one driving row and
 * appends its matched pairs to rows, and the groups left over are flushed once the driving side
 * ends. A probe group is kept while driving rows share its key and dropped when a larger driving
 * key arrives; a group that no driving row matched goes to addUnmatchedProbe as it is dropped. The
 * walk needs both stores to sort keys in the order compareKeys agrees with.
 */
package kd.bos.algo.dataset.join;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.impl.TashaOrderStore;

/**
 * Sorts both sides by their keys and walks them together, holding the probe rows of one key at a
 * time. The sorted stores close when their rows run out.
 */
public class NotInnerMergeJoinResult extends NotInnerNestJoinResult {

	private Iterator<Row> probeRows;
	private List<Row> group = new ArrayList<>();
	private boolean groupMatched;
	private Row nextProbeRow;

	public NotInnerMergeJoinResult(Iterator<Row> drive, RowMeta driveMeta, OrderItem[] driveOrderItems, int[] driveCols,
			Iterator<Row> probe, RowMeta probeMeta, OrderItem[] probeOrderItems, int[] probeCols,
			BiFunction<Row, Row, Row> makeRow, NotInnerType type, String spanTag) {
		super(sorted(drive, driveMeta, driveOrderItems), driveCols, null, probeMeta, probeCols, makeRow, type);
		probeRows = sorted(probe, probeMeta, probeOrderItems);
		// The look-ahead row must be read before nextGroup, which starts each group from it.
		nextProbeRow = readProbe();
		nextGroup();
	}

	private static Iterator<Row> sorted(Iterator<Row> rows, RowMeta rowMeta, OrderItem[] orderItems) {
		TashaOrderStore store = new TashaOrderStore(rowMeta, orderItems);
		store.write(rows);
		return new AutoCloseIterator(store, store.getRowIterator());
	}

	private Row readProbe() {
		// Copies each probe row, since the group and the look-ahead row are kept while more rows
		// are read from the store.
		return probeRows.hasNext() ? ((AbstractRow) probeRows.next()).persist() : null;
	}

	// Queues the current group if no driving row matched it, then reads the next key's probe rows.
	private void nextGroup() {
		if (!groupMatched) {
			group.forEach(this::addUnmatchedProbe);
		}
		group = new ArrayList<>();
		groupMatched = false;
		while (nextProbeRow != null && (group.isEmpty() || JoinDataSet.compareKeys(group.get(0), probeCols, nextProbeRow, probeCols) == 0)) {
			group.add(nextProbeRow);
			nextProbeRow = readProbe();
		}
	}

	@Override
	protected void fill() {
		if (drive.hasNext()) {
			Row row = drive.next();
			// With probe keys A, A, B, D and driving keys A, B, C: A matches both A rows; B drops
			// the matched A group and matches B; C drops B and stops at D without a match.
			while (!group.isEmpty() && JoinDataSet.compareKeys(row, driveCols, group.get(0), probeCols) > 0) {
				nextGroup();
			}
			boolean found = !group.isEmpty() && JoinDataSet.compareKeys(row, driveCols, group.get(0), probeCols) == 0;
			if (found) {
				groupMatched = true;
				group.forEach(probeRow -> rows.add(makeRow.apply(row, probeRow)));
			}
			// The row and whether it matched are handed to addUnmatchedDrive either way.
			addUnmatchedDrive(row, found);
		} else {
			done = true;
			// At the end every remaining group, D here, is dropped, and each unmatched one goes to
			// addUnmatchedProbe.
			while (!group.isEmpty()) {
				nextGroup();
			}
		}
	}
}
