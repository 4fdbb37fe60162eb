/*
 * Makes a HeapStore ordered by the given columns and descending flags, capped at
 * algo.sort.heap.maxRows rows (100000 by default).
 */
package kd.bos.algo.dataset.store.heap;

import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.util.ConfigUtil;

public class HeapStoreFactory {

	public static HeapStore createHeapOrderStore(int[] orderIndexes, boolean[] descs) {
		return new HeapStore(new RowOrderComparator(orderIndexes, descs),
				ConfigUtil.getInteger("algo.sort.heap.maxRows", 100000));
	}
}
