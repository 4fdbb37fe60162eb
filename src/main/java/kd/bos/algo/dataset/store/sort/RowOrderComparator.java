/*
 * Orders rows by a list of field positions, comparing one key at a time; the first key that
 * differs decides the result, and its desc flag negates it. Two nulls count as equal, and a null
 * sorts before a non-null value ascending but after it descending. For example, ascending with o1
 * null and o2 equal to 5 gives -1. Two numbers go through AlgoUtil.compareNumber, so mixed numeric
 * types can be compared. A number paired with a non-number, or a non-Comparable value, throws
 * AlgoException.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.Comparator;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.util.AlgoUtil;

public class RowOrderComparator implements Comparator<Row> {
    
    private int len;
    
    private int[]  orderIndexes;
    
    private boolean[] descs;
    
    public RowOrderComparator(int[] orderIndexes, boolean[] descs) {
        this.orderIndexes = orderIndexes;
        this.descs = descs;
        len = orderIndexes.length;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public int compare(Row row1, Row row2) {
        // All keys equal, including keys where both sides are null, fall through to 0.
        for (int i = 0; i < len; i++) {
            Object o1 = row1.get(orderIndexes[i]);
            Object o2 = row2.get(orderIndexes[i]);
            if (o1 == null) {
                if (o2 != null) {
                    // A null left value against a non-null right value gives -1 ascending and 1
                    // descending.
                    return descs[i] ? 1 : -1;
                }
            } else if (o2 == null) {
                return descs[i] ? -1 : 1;
            } else {
                if (o1 instanceof Number && o2 instanceof Number) {
                    int r = AlgoUtil.compareNumber((Number)o1, (Number)o2);
                    if (r != 0) {
                        return descs[i] ? -1 * r : r;
                    }
                } else {
                    if (o1 instanceof Number && !(o2 instanceof Number)) {
                        throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
                    }
                    
                    if (!(o1 instanceof Number) && o2 instanceof Number) {
                        throw new AlgoException("Value not compatible," + o1 + "(" + o1.getClass() + ")<>" + o2 + "(" + o2.getClass() + ")");
                    }
                    
                    if (!(o1 instanceof Comparable)) {
                        throw new AlgoException("Value not be comparable:" + o1);
                    }
                    // Comparable values of different classes are passed to compareTo unchecked, so
                    // any failure comes from that class.
                    int r = ((Comparable)o1).compareTo(o2);
                    if (r != 0) {
                        return descs[i] ? -1 * r : r;
                    }
                }
            }
        }
        return 0;
    }
}
