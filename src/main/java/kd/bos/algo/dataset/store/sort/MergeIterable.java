/*
 * Wraps a list of row iterables as one iterable whose iterator yields their rows merged in
 * comparator order. Each child's iterator is taken once, in the constructor, so every call to
 * iterator() merges those same underlying iterators again rather than fresh ones.
 */
package kd.bos.algo.dataset.store.sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;

public class MergeIterable implements Iterable<Row> {
    
    ArrayList<Iterator<Row>> children = new ArrayList<Iterator<Row>>();
    
    private Comparator<Row> comparator;

    public MergeIterable(List<Iterable<Row>> list, Comparator<Row> comparator) {
        this.comparator = comparator;
        for (Iterable<Row> able :  list) {
            children.add(able.iterator());
        }
    }
    @Override
    public Iterator<Row> iterator() {
        try {
            return new MergeIterator(children, comparator);
        } 
        catch (IOException e) {
            throw new AlgoException(e);
        }
    }

}
