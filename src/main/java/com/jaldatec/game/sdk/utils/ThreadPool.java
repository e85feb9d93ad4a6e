/*
 * Runs background jobs on an executor whose threads carry a pool name, either through a private
 * instance or through one lazily created shared instance from getInstance. The shared instance
 * uses a cached pool; reset shuts it down and clears it, so the next getInstance builds a fresh
 * one. Once shut down, an instance releases its executor for good.
 */
package com.jaldatec.game.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Thread Pool
 * 
 */
public class ThreadPool {

    /** The pool object. */
    private ExecutorService pool;
    /**
     * One static monitor guards both creation of the shared instance and the shutdown of every
     * instance.
     */
    private static final Object lock = new Object();
    private static final int SHUTTING_DOWN_AWAITING_SECONDS = 1;

    /**
     * Volatile so that the unlocked first check in getInstance sees a fully built instance.
     */
    private static volatile ThreadPool threadPool;

    public static synchronized void reset() {
        if (threadPool != null) {
            threadPool.shutdownAndAwaitTermination();
        }
        threadPool = null;
    }

    public static ThreadPool getInstance() {
        if (threadPool == null) {
            synchronized (lock) {
                // Rechecked under the lock so two racing callers create only one instance.
                if (threadPool == null) {
                    threadPool = new ThreadPool();
                }
            }
        }
        return threadPool;
    }

    /**
     * Instantiates a new thread pool.
     * 
     * @param poolSize the pool size
     * @param poolName the pool name
     */
    public ThreadPool(final int poolSize, final String poolName) {
        ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                // With the default factory this gives names such as "Default - pool-1-thread-1".
                t.setName(poolName + " - " + t.getName());
                return t;
            }
        };

        // Zero or negative gives a pool that grows on demand, 1 a single worker running jobs in
        // submission order, and 4 a fixed pool of four workers.
        pool = poolSize <= 0 ? Executors.newCachedThreadPool(threadFactory)
                : poolSize == 1 ? Executors.newSingleThreadExecutor(threadFactory)
                        : Executors.newFixedThreadPool(poolSize, threadFactory);
    }

    public ThreadPool() {
        this(0, "Default");
    }

    public void execute(final Runnable job) {
        try {
            pool.submit(job);
        } catch (Exception e) {
            // Rejection after shutdown, or the null pool left once released, is logged here rather
            // than thrown.
            Ln.e(e, "Failed to execute task " + job);
        }
    }

    /**
     * Close the pool
     */
    public void shutdownAndAwaitTermination() {
        synchronized (lock) {
            if (pool != null) {
                pool.shutdown();
                try {
                    // Waits up to one second for queued jobs, then interrupts running ones and
                    // waits one more second, so a shutdown blocks for about two seconds at most.
                    if (!pool.awaitTermination(SHUTTING_DOWN_AWAITING_SECONDS, TimeUnit.SECONDS)) {
                        pool.shutdownNow();
                        if (!pool.awaitTermination(SHUTTING_DOWN_AWAITING_SECONDS,
                                TimeUnit.SECONDS))
                            Ln.w("Pool did not terminate");
                    }
                } catch (InterruptedException ie) {
                    // (Re-)Cancel if current thread also interrupted
                    pool.shutdownNow();
                    // Preserve interrupt status
                    Thread.currentThread().interrupt();
                } finally {
                    // Released even when termination failed, so isShutdown then reports true.
                    pool = null;
                }
            }
        }
    }

    public boolean isShutdown() {
        // the pool is released once it has been shut down; read once, as another thread may
        // release it meanwhile
        ExecutorService current = pool;
        return current == null || current.isShutdown();
    }

}
