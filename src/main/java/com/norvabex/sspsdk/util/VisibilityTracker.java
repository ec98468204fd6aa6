/*
 * Polls a view on the emptyView HandlerThread and reports when it becomes visible or hidden. start
 * schedules checkVisibility, which compares the view's on-screen area with a threshold. It reports
 * the first result and later only changes, through the scheduler, and reposts itself until stop or
 * a missing view or callback ends the loop.
 */
package com.norvabex.sspsdk.util;

import android.graphics.Rect;
import android.os.Handler;
import android.support.annotation.MainThread;
import android.view.View;

import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.concurrent.atomic.AtomicBoolean;

public class VisibilityTracker {
    private final View view;
    private final float minVisibleRatio;
    private long delayMillis;
    private final Handler handler;
    private VisibilityCallback callback;
    private final AtomicBoolean running;
    private boolean firstCheck = true;
    private boolean visible = false;

    /**
     * Kept in a field so each check reposts the same instance and stop can remove it.
     */
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkVisibility(VisibilityTracker.this);
        }
    };

    public VisibilityTracker(View view, float minVisibleRatio, long delayMillis) {
        this.view = view;
        this.minVisibleRatio = minVisibleRatio;
        this.delayMillis = delayMillis;
        this.handler = new Handler(ThreadPools.emptyViewLooper());
        this.running = new AtomicBoolean(false);
    }

    private void notifyVisibility(final boolean visible) {
        ThreadPools.scheduler().execute(new Runnable() {
            @Override
            public void run() {
               // The callback is read when the task runs, not when it was queued.
               VisibilityCallback cb = callback;
               if (cb == null) {
                   return;
               }
               if (visible) {
                   cb.onVisible();
               } else {
                   cb.onInvisible();
               }
            }
        });
    }

    /**
     * 定时检查
     */
    private static void checkVisibility(VisibilityTracker tracker) {
        View view = tracker.view;
        if (view == null || tracker.callback == null) {
            tracker.stop();
            return;
        }

        boolean nowVisible = false;
        if (ViewUtils.isVisibleOnScreen(view) && view.getParent() != null && view.getAlpha() > 0.9f) {
            Rect rect = new Rect();
            boolean ok = view.getGlobalVisibleRect(rect);
            if (ok) {
                double visibleArea = rect.width() * rect.height();
                double allArea = view.getWidth() * view.getHeight();
                // A ratio of zero or less falls back to 0.5, and ratios above 1 are capped at 1. A
                // 200x100 view with a 200x60 visible rect passes at 0.5, since 12000 >= 10000.
                float visibleRatio = tracker.minVisibleRatio > 0 ? tracker.minVisibleRatio : 0.5f;
                double compareRatio = Math.min(1f, visibleRatio);
                nowVisible = visibleArea >= allArea * compareRatio;
            }
        }

        if (tracker.firstCheck) {
            tracker.visible = nowVisible;
            tracker.firstCheck = false;
            tracker.notifyVisibility(nowVisible);
        } else {
            if (tracker.visible != nowVisible) {
                tracker.visible = nowVisible;
                tracker.notifyVisibility(nowVisible);
            }
        }

        tracker.handler.postDelayed(tracker.checkRunnable, tracker.delayMillis);
    }

    public void start(VisibilityCallback callback) {
        // The compare-and-set turns repeated start calls into no-ops until stop. A negative delay
        // becomes 300 ms, while zero is kept.
        if (running.compareAndSet(false, true)) {
            this.callback = callback;
            if (this.delayMillis < 0) {
                this.delayMillis = 300;
            }
            handler.postDelayed(checkRunnable, this.delayMillis);
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        // firstCheck is not reset, so after a restart the first check notifies only if the view is
        // visible, because visible is false here.
        visible = false;
        notifyVisibility(false);
        running.set(false);
    }

    public interface VisibilityCallback {
        @MainThread
        void onVisible();

        @MainThread
        void onInvisible();
    }
}
