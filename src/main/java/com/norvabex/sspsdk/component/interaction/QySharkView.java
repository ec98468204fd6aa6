/*
 * Image view that rocks between 0 and 30 degrees and, while rocking, registers its shake callback
 * with the shared ShakeManager. Two flags gate this: start and stop set shown, and the
 * VisibilityTracker callbacks set active. Animation and registration begin only when both flags
 * are true, whichever turns true last. Attaching to the window, or gaining focus while the window
 * is visible, starts visibility tracking. Detaching or losing focus cancels the animation, removes
 * the callback and stops tracking, but leaves shown as it was.
 */
package com.norvabex.sspsdk.component.interaction;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norvabex.sspsdk.util.VisibilityTracker;

public class QySharkView extends AppCompatImageView implements Playable {
    private ShakeManager controller;
    private ObjectAnimator animator;
    /**
     * This is added and removed using its current value, so it should be set before start to be
     * the one registered.
     */
    private ShakeCallback callback;

    // 控制动画状态
    private boolean shown = false;      // 表示显示开关
    private boolean active = false;     // 视图可视状态

    // 视图可视状态监听
    private VisibilityTracker visibilityMonitor;
    /**
     * Flips active, then resumes or pauses; resuming does nothing unless start was called.
     */
    private final VisibilityTracker.VisibilityCallback visibilityListener =
            new VisibilityTracker.VisibilityCallback() {
                @Override
                public void onVisible() {
                    active = true;
                    resumeAnimation(QySharkView.this);
                }

                @Override
                public void onInvisible() {
                    active = false;
                    pauseAnimation(QySharkView.this);
                }
            };

    public QySharkView(Context context) {
        this(context, null);
    }

    public QySharkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QySharkView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAnimator();
    }

    // 创建动画
    @SuppressLint("Recycle")
    private void initAnimator() {
        animator = ObjectAnimator.ofFloat(this, "rotation", 0, 30);
        animator.setDuration(500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // With infinite reversed repeats, the view swings from 0 to 30 and back, each leg taking
        // 500 ms.
        animator.setRepeatMode(ValueAnimator.REVERSE);

        controller = ShakeManager.getInstance();
    }

    // 注册视图可视状态监听
    private void registerVisibility() {
        // The tracker is created once and reused, while start runs again on every attach and focus
        // gain.
        if (visibilityMonitor == null) {
            visibilityMonitor = new VisibilityTracker(this, 0.01f, 200);
        }

        visibilityMonitor.start(visibilityListener);
    }

    // 可视状态入口
    static void resumeAnimation(QySharkView self) {
        if (self.shown) {
            // 动画执行
            self.animator.start();
            self.controller.addCallback(self.callback);
        }
    }

    // 不可视状态入口
    static void pauseAnimation(QySharkView self) {
        // 动画停止
        self.animator.cancel();
        // Pausing leaves shown set, so the next onVisible restarts the animation.
        self.controller.removeCallback(self.callback);
    }

    public void setCallback(ShakeCallback callback) {
        this.callback = callback;
    }

    public void updateProgress(int step, float progress, int factor) {
        // Forwards straight to the shared manager; nothing is stored in this view.
        controller.configure(step, progress, factor);
    }

    // 动画开始播放
    @Override
    public void start() {
        shown = true;

        // If the view is not yet visible, only shown is recorded, and onVisible starts the
        // animation later.
        if (active) {
            animator.start();
            controller.addCallback(callback);
        }
    }

    // 动画停止播放
    @Override
    public void stop() {
        // Clearing shown keeps later visibility changes from restarting the animation.
        shown = false;

        animator.cancel();
        controller.removeCallback(callback);
    }

    // Activity窗口焦点变化监听，判断是否在前台，可视状态监听注册/解绑
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && getWindowVisibility() == VISIBLE) {
            // 注册可视状态监听
            registerVisibility();
        } else {
            // 动画停止
            animator.cancel();
            controller.removeCallback(callback);
            // 销毁可视状态监听
            if (visibilityMonitor != null) {
                visibilityMonitor.stop();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        animator.cancel();
        controller.removeCallback(callback);

        // 销毁可视状态监听
        if (visibilityMonitor != null) {
            visibilityMonitor.stop();
        }
    }

}
