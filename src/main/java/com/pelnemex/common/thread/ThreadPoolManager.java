/*
 * Wraps ThreadPoolExecutor instances: one shared pool sized to the CPU count plus one, and
 * single-thread pools cached by name in a static map. Each pool has an unbounded queue, so tasks
 * wait there instead of being rejected while all threads are busy. Lookups are synchronized on the
 * class, so two threads asking for the same name at once still get one pool.
 */
package com.pelnemex.common.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理：一个公共线程池，以及按名字创建的单线程池。
 * A named pool runs its tasks one after another in the order given; the same name always gives
 * the same pool. Idle threads end after a minute and are made again on the next task.
 */
public class ThreadPoolManager {

    /**
     * Entries are only added here, so each name keeps its pool for the life of the process.
     */
    private static final Map<String, ThreadPoolManager> pools = new HashMap<>();
    private static ThreadPoolManager defaultPool;

    private final ThreadPoolExecutor executor;

    private ThreadPoolManager(final String name, int threads) {
        // Core and maximum size are equal, which fixes the pool at the given thread count; with an
        // unbounded queue no thread beyond the core count would be started anyway.
        executor = new ThreadPoolExecutor(threads, threads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            private final AtomicInteger count = new AtomicInteger();

            @Override
            public Thread newThread(Runnable r) {
                // Threads are numbered per pool, for example "common-1" and "common-2", which
                // makes them easy to tell apart in thread dumps.
                return new Thread(r, name + "-" + count.incrementAndGet());
            }
        });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * 公共线程池，线程数为 CPU 核数加一。
     */
    public static synchronized ThreadPoolManager getInstance() {
        if (defaultPool == null) {
            defaultPool = new ThreadPoolManager("common", Runtime.getRuntime().availableProcessors() + 1);
        }
        return defaultPool;
    }

    /**
     * 按名字取单线程池，没有则创建。
     */
    public static synchronized ThreadPoolManager getSinglePool(String name) {
        ThreadPoolManager pool = pools.get(name);
        if (pool == null) {
            pool = new ThreadPoolManager(name, 1);
            pools.put(name, pool);
        }
        return pool;
    }

    public static ThreadPoolManager getInstance(String name) {
        return getSinglePool(name);
    }

    public static ThreadPoolManager get(String name) {
        return getSinglePool(name);
    }

    public static ThreadPoolManager getExecutor(String name) {
        return getSinglePool(name);
    }

    public static ThreadPoolManager getPool(String name) {
        return getSinglePool(name);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
