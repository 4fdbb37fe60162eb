/*
 * Keeps written rows in an in-memory ordered heap store and, once that store turns a row away,
 * moves every row into an external sort merger; reads then come from whichever backend is active.
 * The write(Iterator) method fills heapStore until writeIterator hands back a row it could not
 * take. Then the rows already held, that row and the rest of the input are chained into a new
 * TashaSortMerger, and heapStore is closed. From then on every write goes straight to the merger,
 * getRowIterator sends end-of-input before reading, and isCopyable turns false. The store
 * registers with the thread context when built and is removed on the first realClose.
 */
package kd.bos.algo.dataset.store.impl;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AutoCloseIterator;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.CopyFeature;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.heap.HeapStore;
import kd.bos.algo.dataset.store.heap.HeapStoreFactory;
import kd.bos.algo.dataset.store.sort.TashaSortMerger;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.util.ConfigUtil;
import kd.bos.algo.util.resource.Resource;

public class TashaOrderStore extends Resource implements Store, CopyFeature {

    /**
     * Configuration keys for the merger's buffer size and buffer count, read only when a merger is
     * created; the defaults below are 100000 rows and 3 buffers.
     */
    private static final String BUFFER_SIZE = "algo.sort.sortmerge.buffer.size";

    private static final String BUFFER_NUM = "algo.sort.sortmerge.buffer.number";

    private static final int default_buffer_size = 100000;

    private static final int default_buffer_num = 3;

    private final RowMeta rowMeta;

    private HeapStore heapStore;

    private TashaSortMerger merger;

    private boolean closed;

    /**
     * Field positions in rowMeta of each order item, kept parallel to descs so that index i of
     * both describes the same sort key.
     */
    private int[] orderIndexes;

    /**
     * True where the matching order item is not ascending, i.e. the key sorts descending.
     */
    private boolean[] descs;
    
    private final static int getBufferSize() {
        return ConfigUtil.getInteger(BUFFER_SIZE, default_buffer_size);
    }
    
    private final static int getBufferNum() {
        return ConfigUtil.getInteger(BUFFER_NUM, default_buffer_num);
    }

    public TashaOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
        // Registration here is undone by realClose, which removes the store from the current
        // thread context.
        ThreadContext.getCurrent().addStore(this);
        this.rowMeta = rowMeta;
        orderIndexes = new int[orderItems.length];
        descs = new boolean[orderItems.length];
        for (int i = 0; i < orderItems.length; i++) {
            // An order expression that does not resolve here gives whatever index getFieldIndex
            // returns, and that index is used later by both backends.
            orderIndexes[i] = rowMeta.getFieldIndex(orderItems[i].expr);
            descs[i] = !orderItems[i].asc;
        }
        heapStore = HeapStoreFactory.createHeapOrderStore(orderIndexes, descs);
        refer();
    }

    @Override
    public Iterator<Row> getRowIterator() {
        checkClosed();
        // No row has been turned away yet, so the sorted result comes straight from the heap
        // store.
        if (merger == null) {
            return heapStore.getResultIterator();
        }
        try {
            // The merger must be told the input has ended before its iterator can yield the merged
            // result.
            merger.writeEof();
            return new AutoCloseIterator(this, merger.getIterator());
        } catch (InterruptedException e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public void write(Iterator<Row> iter) {
        if (merger != null) {
            merger.writeInput(iter);
            return;
        }
        // The returned row is the first one the heap store could not accept, or null if it took
        // the whole input.
        Row failedRow = heapStore.writeIterator(iter);
        if (failedRow != null) {
            if (heapStore.getRowCount() > 0) {
                Iterator<Row> originIter = heapStore.getOriginalIterator();
                // Already stored rows come first, then the rejected row, then the unread rest, so
                // no input row is lost in the switch.
                iter = Iterators.concat(originIter, Iterators.singletonIterator(failedRow), iter);
                heapStore.close();
            } else {
                // With nothing stored, only the rejected row and the remaining input need to go to
                // the merger.
                iter = Iterators.concat(Iterators.singletonIterator(failedRow), iter);
            }
            writeToMerger(rowMeta, iter);
        }
    }
    
    /**
     * The buffer count and size are read from configuration at this moment, and any failure while
     * building or feeding the merger surfaces as AlgoException.
     */
    private void writeToMerger(RowMeta rowMeta, Iterator<Row> iter) {
        try {
            merger = new TashaSortMerger(rowMeta, orderIndexes, descs, getBufferNum(), getBufferSize());
            merger.writeInput(iter);
        } catch (Exception e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public Store copy() {
        checkClosed();
        // A copy is this same instance, with one more refer() call against the Resource it
        // extends.
        refer();
        return this;
    }

    @Override
    public void checkClosed() {
        if (closed) {
            throw new AlgoException("OrderStore has been closed.");
        }
    }

    @Override
    public void realClose() {
        // A repeated close returns at once, so the thread context removal and the backend closes
        // happen only once.
        if (closed) {
            return;
        }
        ThreadContext.getCurrent().removeStore(this);
        closed = true;
        if (heapStore != null) {
            heapStore.close();
        }
        if (merger != null) {
            merger.close();
        }
    }

    @Override
    public boolean isCopyable() {
        // Only the heap-backed state allows copies; after the switch to the merger, isCopyable
        // reports false.
        return merger == null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public void write(Row row) {
        // Rows can only be added through write(Iterator), because the switch to the merger needs
        // the rest of the input stream.
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        checkClosed();
        if (merger == null) {
            return heapStore.getRowCount();
        } else {
            return merger.getRowCount();
        }
    }
}
