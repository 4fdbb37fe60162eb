/*
 * Collects persisted rows up to maxSize and sorts them with the given comparator only when they
 * are read. addRow returns false once the buffer is full, leaving the caller to drain it.
 * iterator() sorts and then hands over the whole list, leaving the buffer empty. toStore sorts in
 * place and keeps the list in the buffer.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.ListStore;
import kd.bos.algo.dataset.store.Store;

public class TashaSortBuffer implements Iterable<Row> {
    
    private ArrayList<Row> list = new ArrayList<Row>();
    
    private boolean sorted;
    
    private int maxSize;
    
    private Comparator<Row> comparator;

    public TashaSortBuffer(Comparator<Row> comparator, int maxSize) {
        this.comparator = comparator;
        this.maxSize = maxSize;
    }

    public boolean addRow(Row row) {
        if (list.size() < maxSize) {
            // Rows must be AbstractRow instances, because the cast fails for any other Row type.
            list.add(((AbstractRow)row).persist());
            return true;
        }
        return false;
    }

    @Override
    public Iterator<Row> iterator() {
        if (!sorted) {
            doSort();
            sorted = true;
        }
        ArrayList<Row> list0 = list;
        // The sorted list is handed over and the buffer restarts empty, so a second iterator()
        // call without new rows yields nothing.
        list = new ArrayList<Row>();
        sorted = false;
        return list0.iterator();
    }
    
    public void doSort() {
        list.sort(comparator);
    }
    
    public int getRowCount() {
        return list.size();
    }

    public Store toStore(RowMeta rowMeta) {
        // The sorted flag is never set here, so a later read sorts the same list again.
        if (!sorted) {
            doSort();
        }
        
        return new ListStore(rowMeta, list);
    }

    public void reset() {
        list = new ArrayList<Row>();
        sorted = false;
    }
}
