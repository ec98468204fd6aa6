/*
 * Base for the SDK's executors. Subclasses override configure to change the protected defaults,
 * and the constructor then builds a ThreadPoolExecutor from them, which execute submits to.
 */
package com.norvabex.sspsdk.thread;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.util.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadPoolBase {
    protected static int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 CPUs the core size is max(2, min(7, 4)) = 4 and the maximum is 17. With 1 CPU they
     * are 2 and 3.
     */
    protected int corePoolSize = Math.max(2, Math.min(cpuCount - 1, 4));
    protected int maximumPoolSize = cpuCount * 2 + 1;
    protected long keepAliveSeconds = 30;
    protected TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Threads above the core size start only after these 2048 slots fill, and DiscardPolicy then
     * drops further tasks silently.
     */
    protected BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>((int) Math.pow(2, 11));
    protected RejectedExecutionHandler rejectedHandler = new ThreadPoolExecutor.DiscardPolicy();
    protected ThreadFactory threadFactory = new NamedThreadFactory("base Scheduler");
    ThreadPoolExecutor executor;
    protected boolean allowCoreTimeout = true;

    public ThreadPoolBase() {
        // configure runs before the subclass's own field initializers, so it should only assign
        // these fields. keepAliveSeconds must stay above zero while allowCoreTimeout is true.
        configure();
        this.executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize,
                keepAliveSeconds, timeUnit,
                workQueue, threadFactory, rejectedHandler);
        this.executor.allowCoreThreadTimeOut(allowCoreTimeout);

    }

    public abstract void configure();

    public int getPoolSize() {
        return executor.getPoolSize();
    }

    public void execute(@NonNull Runnable runnable) {
        try {
            // Exceptions from submission are swallowed, so callers get no signal for a task that
            // is not queued.
            executor.execute(Logger.isDebug() ? new WrappedRunnable(this, runnable) : runnable);
        } catch (Exception ignore) {
        }
    }
}
