/*
 * Static access point for the SDK's threads. The looper getters lazily create and start a
 * HandlerThread on first call and reuse it afterwards, for callers that attach Handlers to it. The
 * pool and scheduler getters hand out shared instances kept in holder classes.
 */
package com.norvabex.sspsdk.thread;

import android.os.HandlerThread;
import android.os.Looper;

public class ThreadPools {
    private static HandlerThread playerCallbackBackupThread;
    private static HandlerThread playerCallbackThread;
    private static HandlerThread emptyViewThread;
    private static HandlerThread tempThread;

    public static Looper mainLooper() {
        return Looper.getMainLooper();
    }

    public static Looper playerCallbackBackupLooper() {
        if (playerCallbackBackupThread == null) {
            // This thread has the same name as the one in playerCallbackLooper but is a separate
            // thread with its own looper.
            playerCallbackBackupThread = new HandlerThread("ssp_player_callback");
            playerCallbackBackupThread.start();
        }
        // HandlerThread.getLooper waits until the started thread has prepared its looper, so
        // callers get a ready Looper.
        return playerCallbackBackupThread.getLooper();
    }

    public static Looper playerCallbackLooper() {
        if (playerCallbackThread == null) {
            playerCallbackThread = new HandlerThread("ssp_player_callback");
            playerCallbackThread.start();
        }
        return playerCallbackThread.getLooper();
    }

    public static Looper emptyViewLooper() {
        if (emptyViewThread == null) {
            emptyViewThread = new HandlerThread("ssp_emptyView");
            emptyViewThread.start();
        }
        return emptyViewThread.getLooper();
    }

    public static Looper tempLooper() {
        if (tempThread == null) {
            tempThread = new HandlerThread("ssp_temp");
            tempThread.start();
        }
        return tempThread.getLooper();
    }

    public static ThreadPoolBase backgroundPool() {
        // Every caller of one pool getter shares the same instance, and therefore its queue and
        // threads.
        return BackgroundPool.INSTANCE;
    }

    public static ThreadPoolBase networkPool() {
        return NetworkPool.INSTANCE;
    }

    public static ThreadPoolBase callbackPool() {
        return CallbackPool.INSTANCE;
    }

    public static ThreadPoolBase imagePool() {
        return ImagePool.INSTANCE;
    }

    public static ThreadPoolBase logPool() {
        return LogPool.INSTANCE;
    }

    public static ThreadPoolBase eventPool() {
        return EventPool.INSTANCE;
    }

    public static Scheduler scheduler() {
        return SchedulerHolder.INSTANCE;
    }
}
