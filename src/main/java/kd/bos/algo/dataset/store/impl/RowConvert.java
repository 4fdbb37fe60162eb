/*
 * Converts between Row and flink's RowX by copying field values position by position.
 */
package kd.bos.algo.dataset.store.impl;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.SettableArrayRow;
import kd.bos.algox.RowX;

import org.apache.flink.util.MutableObjectIterator;

public class RowConvert {

	/**
	 * Each row becomes a new RowX; the reuse object is ignored.
	 */
	public static MutableObjectIterator<RowX> toMutableRowXIterator(RowMeta rowMeta, Iterator<Row> iter) {
		return new MutableObjectIterator<RowX>() {

			@Override
			public RowX next(RowX reuse) {
				return next();
			}

			@Override
			public RowX next() {
				if (!iter.hasNext()) {
					// Returning null marks the end for a MutableObjectIterator.
					return null;
				}
				Row row = iter.next();
				// Only the first getFieldCount() values of the row are copied.
				Object[] values = new Object[rowMeta.getFieldCount()];
				for (int i = 0; i < values.length; i++) {
					values[i] = row.get(i);
				}
				return new RowX(values);
			}
		};
	}

	public static Row toRow(RowMeta rowMeta, RowX rowX) {
		if (rowX == null) {
			return null;
		}
		// The loop runs over the new row's size, so rowX must hold at least that many values. A
		// null rowX gives null.
		SettableArrayRow row = new SettableArrayRow(rowMeta);
		for (int i = 0; i < row.size(); i++) {
			row.setValue(i, rowX.get(i));
		}
		return row;
	}
}
