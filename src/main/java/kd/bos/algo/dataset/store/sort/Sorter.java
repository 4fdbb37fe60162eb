/*
 * Extends Flink's closeable input provider with a getIterator call that returns a
 * MutableObjectIterator and may be interrupted.
 */
package kd.bos.algo.dataset.store.sort;

import org.apache.flink.runtime.operators.util.CloseableInputProvider;
import org.apache.flink.util.MutableObjectIterator;

public interface Sorter<E> extends CloseableInputProvider<E> {
    
    public MutableObjectIterator<E> getIterator() throws InterruptedException;

}
