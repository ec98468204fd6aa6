/*
 * ThreadPoolBase.execute submits this wrapper in place of a task when the debug level is set.
 * Before running the task on the same thread, it reads the pool's size, active, task, queue and
 * completed counts into a string.
 */
package com.norvabex.sspsdk.thread;

import com.norvabex.sspsdk.util.Logger;

class WrappedRunnable implements Runnable {
    final Runnable task;
    final ThreadPoolBase pool;

    WrappedRunnable(ThreadPoolBase pool, Runnable task) {
        this.pool = pool;
        this.task = task;
    }

    @Override
    public void run() {
        // The level is checked again at run time, because it may have changed while the task
        // waited in the queue.
        if (Logger.isDebug()) {
            try {
                long poolSize = pool.getPoolSize();
                long activeCount = pool.executor.getActiveCount();
                long taskCount = pool.executor.getTaskCount();
                long queueSize = pool.executor.getQueue().size();
                long completedCount = pool.executor.getCompletedTaskCount();
                StringBuilder info = new StringBuilder();
                info.append(", Thread Name:").append(Thread.currentThread().getName())
                        .append(",ThreadPool Size:").append(poolSize)
                        .append(",Thread ActiveCount:").append(activeCount)
                        .append(",ThreadPool TaskCount:").append(taskCount)
                        .append(",ThreadPool WorkQueueSize:").append(queueSize)
                        .append(",ThreadPool CompletedTaskCount:").append(completedCount);
            } catch (Exception e) {
                // Errors while reading the statistics are logged and swallowed, so the wrapped
                // task still runs.
                Logger.logError("ssp_sdk", "wrapperRunnable:", e);
            }
        }
        task.run();
    }
}
