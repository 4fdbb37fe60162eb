/*
 * Holds one static pool that runs sort tasks, after each task is wrapped by
 * ThreadLifeCycleManager. With a SynchronousQueue nothing waits in a queue: each task goes to an
 * idle thread or a new one up to maxThreads. Beyond that, the executor's default rejection policy
 * throws RejectedExecutionException. Threads above the core count end after 60 idle seconds. The
 * static blocks run in source order, so the sizes are set before the pool is built.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.thread.ThreadLifeCycleManager;

/**
 * 排序用线程池。
 */
public class SortThreadPools {

    private static int coreThreads;

    private static int maxThreads;

    static {
        coreThreads = 12;
        maxThreads = 64;
        String s = System.getProperty("algo.sort.thread.coreThreads");
        if (s != null) {
            // A value that is not a number makes parseInt throw during class initialization.
            coreThreads = Integer.parseInt(s);
        }
        s = System.getProperty("algo.sort.thread.maxThreads");
        if (s != null) {
            maxThreads = Integer.parseInt(s);
        }
    }

    private static String poolName = "Algo-Sort-Pool";

    private static final AtomicInteger atomicInteger = new AtomicInteger(0);

    private static ExecutorService pools;

    static {
        pools = new ThreadPoolExecutor(coreThreads, maxThreads,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue(),
                new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Thread names carry an increasing counter, which is shared by all threads this
                // pool ever creates.
                return new Thread(r, poolName + "-" + atomicInteger.incrementAndGet());
            } });
    }

    public static void execute(Runnable r) {
        r = ThreadLifeCycleManager.wrapRunnable(r);
        pools.execute(r);
    }
}
