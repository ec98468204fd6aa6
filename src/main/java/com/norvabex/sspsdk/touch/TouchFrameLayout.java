/*
 * A FrameLayout that watches touches passing to its children. Taps go to every registered
 * TouchListener, and vertical slides are offered to an optional SlideInterceptor that may claim
 * the gesture. onInterceptTouchEvent handles down, move and up; once a move is claimed,
 * onTouchEvent receives the later moves and forwards their deltas to the listeners. Both methods
 * share lastPosition through computeDelta, and sliding does nothing until setSlideEnabled(true).
 */
package com.norvabex.sspsdk.touch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * 专门用来监听触摸事件的 Layout
 */
public class TouchFrameLayout extends FrameLayout implements SlideInterceptor {

    private float[] lastPosition = new float[2]; //保存本次事件的坐标
    private float[] downPosition = new float[2]; //keep the position of down action
    private float[] upPosition = new float[2]; //keep the position of up action

    /**
     * Off by default, so no slide is claimed or reported until setSlideEnabled(true).
     */
    private boolean enabled = false;
    private Set<TouchListener> listeners;

    private SlideInterceptor interceptor;

    public TouchFrameLayout(@NonNull Context context) {
        super(context);
        initListeners();
    }

    private void initListeners() {
        listeners = new HashSet<>();
    }

    /**
     * Returns the change in raw coordinates since the previous event and then advances
     * lastPosition. Example: last (100,200), now (103,190) gives (3,-10), which counts as an
     * upward slide.
     */
    private float[] computeDelta(MotionEvent ev) {
        float[] delta = new float[2];
        delta[0] = ev.getRawX() - lastPosition[0];
        delta[1] = ev.getRawY() - lastPosition[1];
        lastPosition[0] = ev.getRawX();
        lastPosition[1] = ev.getRawY();
        return delta;
    }

    public void setInterceptor(SlideInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setSlideEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static interface TouchListener {
        void onMove(float dx, float dy);

        void onTap();
    }

    public void addListener(TouchListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Coordinates are truncated to whole pixels, so the tap check on up compares
                // integers.
                downPosition[0] = lastPosition[0] = (int) ev.getRawX();
                downPosition[1] = lastPosition[1] = (int) ev.getRawY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float[] delta = computeDelta(ev);
                // Moves of at most one pixel on both axes are ignored. A negative dy counts as up
                // because screen Y grows downward.
                if (Math.abs(delta[0]) > 1 || Math.abs(delta[1]) > 1) {
                    if (enabled) {
                        boolean up = delta[1] < 0;
                        if (onSlide(up)) {
                            // Returning true takes the rest of the gesture away from the children.
                            return true;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                upPosition[0] = (int) ev.getRawX();
                upPosition[1] = (int) ev.getRawY();
                // Only the end points are compared, so a gesture that wanders and returns to the
                // same pixel still counts as a tap.
                if (upPosition[0] == downPosition[0] && upPosition[1] == downPosition[1]) {
                    for (TouchListener l : listeners) {
                        l.onTap();
                    }
                }
                // Returning false lets the children still receive the up event.
                return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // The delta is computed even while disabled so that lastPosition stays current; there
            // is no one-pixel threshold here.
            float[] delta = computeDelta(ev);
            if (enabled) {
                boolean up = delta[1] < 0;
                if (onSlide(up)) {
                    for (TouchListener l : listeners) {
                        l.onMove(delta[0], delta[1]);
                    }
                }
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners are dropped on detach and must be added again after reattaching.
        listeners.clear();
    }

    @Override
    public boolean onSlide(boolean isSlideUp) {
        // Without an interceptor no slide is ever claimed.
        if (interceptor == null) {
            return false;
        }
        return interceptor.onSlide(isSlideUp);
    }
}
