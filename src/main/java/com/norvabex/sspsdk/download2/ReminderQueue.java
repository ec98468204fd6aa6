/*
 * Singleton that runs reminder tasks one at a time on its own HandlerThread, and only if the
 * developer setting "rao" equals "1" when the instance is built. add queues a task unless its
 * package is already queued. processNext picks the current task and posts a delayed message, and
 * the handler then calls processQueue to execute it and schedule the next. Foreground changes
 * pause and resume the timer, and shared state is guarded by the instance monitor.
 */
package com.norvabex.sspsdk.download2;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.util.AppContext;

import java.util.LinkedList;

final class ReminderQueue implements Callback<Boolean> {

    private static volatile ReminderQueue instance;

    private boolean paused = false;
    private boolean started = false;

    private final LinkedList<ReminderTask> queue = new LinkedList<>();
    /**
     * The task whose message is pending; it is not in queue, so the duplicate scan in add does not
     * see it.
     */
    private ReminderTask current;

    HandlerThread thread;
    Handler handler;

    public static ReminderQueue getInstance() {
        if (instance == null) {
            synchronized (ReminderQueue.class) {
                if (instance == null) {
                    instance = new ReminderQueue();
                }
            }
        }
        return instance;
    }

    private ReminderQueue() {
        // If the setting is off here, started stays false and every add is ignored unless start is
        // called again later.
        start();
    }

    /**
     * 按间隔调度当前任务
     */
    synchronized void processNext() {
        if (!started) {
            return;
        }
        if (current == null) {
            current = queue.poll();
        }
        if (current == null) {
            return;
        }
        if (!paused && handler != null) {
            // While paused, or before the thread has built its handler, current is kept but
            // nothing is posted; resuming or the thread's looper setup calls this again.
            handler.sendEmptyMessageDelayed(0, current.getIntervalMs());
        }
    }

    /**
     * 在handler中处理队列
     */
    static void processQueue(ReminderQueue reminderQueue) {
        synchronized (reminderQueue) {
            if (!reminderQueue.started) {
                return;
            }
            if (reminderQueue.paused) {
                return;
            }

            if (reminderQueue.current == null) {
                return;
            }
            boolean executed = reminderQueue.current.execute();
            // 执行失败时依次尝试队列中的下一个
            while (!executed) {
                reminderQueue.current = reminderQueue.queue.poll();
                if (reminderQueue.current == null) {
                    return;
                }
                executed = reminderQueue.current.execute();
            }
            reminderQueue.current.incrementCount();
            // Example: a BackgroundReminderTask has a total of 2; after its first success,
            // remaining is 1, so it returns to the end with a 60 s interval, and after the second
            // it is dropped.
            if (reminderQueue.current.getRemaining() > 0) {
                reminderQueue.current.setIntervalMs(60 * 1000);
                reminderQueue.queue.addLast(reminderQueue.current);
            }

            reminderQueue.current = null;

            // 执行下一个
            reminderQueue.processNext();
        }
    }

    synchronized void add(ReminderTask reminderTask) {
        if (!started) {
            return;
        }

        // 检查重复项
        // todo indexof判断？
        for (ReminderTask task : queue) {
            if (TextUtils.equals(reminderTask.getPackageName(), task.getPackageName())) {
                return;
            }
        }

        // 加入调度队列
        reminderTask.toString();
        if (queue.isEmpty() && current == null) {
            // Example: the first task into an empty, idle queue waits 20 s; any later task waits
            // 60 s.
            reminderTask.setIntervalMs(20 * 1000); // 第1个稍微加快一点
        } else {
            reminderTask.setIntervalMs(60 * 1000);
        }
        queue.addLast(reminderTask);
        if (current == null) {
            processNext();
        }
    }

    /**
     * 启动Thread
     */
    synchronized void start() {
        if (started) {
            return;
        }

        // 检查开关
        if (!"1".equals(AppPrefs.getInstance(AppContext.getAppContext()).getDevString("rao"))) {
            return;
        }

        AppContext.addForegroundListener(this);
        thread = new ReminderThread(this, "qy_ssp_remind_thread");
        thread.start();

        started = true;
    }

    /**
     * 当应用前后台切换时
     */
    @Override
    public void onResult(Boolean value) {
        if (value) { // 后台
            synchronized (this) {
                if (paused) {
                    return;
                }
                paused = true;
                if (handler != null) {
                    // Clearing the pending message keeps current set, so processNext on resume
                    // posts it again with a full interval.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        } else { // 前台
            synchronized (this) {
                if (!paused) {
                    return;
                }
                paused = false;
                processNext();
            }
        }
    }

}
