/*
 * Creates non-daemon threads with a per-pool name and a priority kept in range. Each factory takes
 * the next number from a shared static counter, so the fifth thread of the second factory built
 * for "net" is named ssp_thread_net_p2t5.
 */
package com.norvabex.sspsdk.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    private static final AtomicInteger poolCounter = new AtomicInteger(1);

    private final AtomicInteger threadCounter = new AtomicInteger(1);
    private final String namePrefix;
    private final int priority;

    public NamedThreadFactory(String poolName) {
        this(poolName, Thread.NORM_PRIORITY);
    }

    public NamedThreadFactory(String poolName, int priority) {
        this.priority = priority;
        this.namePrefix = "ssp_thread_" + poolName + "_p" + poolCounter.getAndIncrement() + "t";
    }

    /**
     * Create a thread for the given Runnable.
     *
     * @param r the given Runnable
     * @return the thread
     */
    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, namePrefix + threadCounter.getAndIncrement());
        // A new Thread inherits the daemon flag of the thread that creates it, so the flag is
        // reset here.
        if (t.isDaemon()) {
            // 非daemon线程
            t.setDaemon(false);
        }
        // 优先级
        t.setPriority((priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) ? Thread.NORM_PRIORITY : priority);
        return t;
    }
}
