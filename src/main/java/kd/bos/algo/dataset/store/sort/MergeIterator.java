/*
 * Each input iterator is paired with its current head row, and these pairs sit in a priority queue
 * ordered by comparing heads. next returns the top head, advances that stream, and then either
 * drops the stream when it is exhausted or re-sifts the top with adjustTop. Every input must
 * already be sorted by the same comparator and must hold at least one row, because an empty input
 * makes the constructor throw IllegalStateException.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.flink.runtime.operators.sort.PartialOrderPriorityQueue;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

/**
 * 基于排序法合并多个有序数据流。
 */
public class MergeIterator implements Iterator<Row> {
    
    private final PartialOrderPriorityQueue<HeadStream> heap;
    
    private final Comparator<Row> comparator;

    public MergeIterator(List<Iterator<Row>> iterators, Comparator<Row> comparator) throws IOException {
        this.comparator = comparator;
        // The queue capacity equals the number of inputs, since each input holds one slot until it
        // runs out.
        heap = new PartialOrderPriorityQueue<HeadStream>(new HeadStreamComparator(), iterators.size());
        for (Iterator<Row> iterator : iterators) {
            heap.add(new HeadStream(iterator));
        }
    }

    @Override
    public boolean hasNext() {
        // A stream is removed as soon as it has no further row, so a non-empty queue means at
        // least one row is left.
        return heap.size() > 0;
    }

    @Override
    public Row next() {
        if (heap.size() > 0) {
            final HeadStream top = heap.peek();
            // The head is read before the stream advances, because nextHead overwrites it.
            final Row result = top.getHead();
            if (!top.nextHead()) {
                heap.poll();
            } else {
                // The top stream's head has changed, so its place in the queue is restored before
                // the next call.
                heap.adjustTop();
            }
            return result;
        }
        // When no rows remain, next returns null instead of throwing NoSuchElementException.
        return null;
    }

    private static final class HeadStream {
        
        private final Iterator<Row> iterator;
        private Row head;

        public HeadStream(Iterator<Row> iterator) throws IOException {
            this.iterator = iterator;
            if (!nextHead()) {
                throw new IllegalStateException();
            }
        }

        public Row getHead() {
            return head;
        }

        public boolean nextHead() {
            try {
                if (iterator.hasNext()) {
                    head = iterator.next();
                    return true;
                } else {
                    return false;
                }
            } catch (Throwable e) {
                // Any failure from the source iterator, checked or not, is rethrown through
                // AlgoException.wrap.
                throw AlgoException.wrap(e);
            }
        }
    }

    private final class HeadStreamComparator implements Comparator<HeadStream> {

        @Override
        public int compare(HeadStream o1, HeadStream o2) {
            // For example, with an ascending comparator and heads 3 and 5, the stream whose head
            // is 3 stays on top.
            return comparator.compare(o1.head, o2.head);
        }
    }
}
