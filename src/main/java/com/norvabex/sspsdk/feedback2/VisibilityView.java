/*
 * Zero-size view added to a layout to track an ad's exposure and lifecycle. While tracking is on,
 * it polls ExposureChecker on the looper from ThreadPools.emptyViewLooper(). The first check runs
 * at once and later ones every durationThreshold ms, for example at 0, 1000 and 2000 ms by
 * default. The first successful check turns tracking off and submits an ExposureTask to
 * ThreadPools.scheduler(). Attach and detach, including temporary ones, start and stop polling and
 * report onShown and onHidden in turn; losing window focus also stops polling.
 */
package com.norvabex.sspsdk.feedback2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.concurrent.atomic.AtomicBoolean;

public class VisibilityView extends View implements SafeHandler.MessageListener {

    public interface VisibilityListener {
        /**
         * 当前WindowFocus 发生变化
         */
        void onWindowFocusChanged(boolean hasWindowFocus);

        /**
         * attach window.
         */
        void onShown();

        /**
         * detach window.
         */
        void onHidden();

        /**
         * exposure event
         */
        void onExposed(ExposureParams params);
    }

    private final Handler handler = new SafeHandler(ThreadPools.emptyViewLooper(), this);
    /**
     * True while the view is not considered shown. onShown fires when the flag flips to false and
     * onHidden when it flips back, so each fires once per attach cycle.
     */
    private final AtomicBoolean firstAttach = new AtomicBoolean(true);
    final ExposureParams exposureParams;
    /**
     * Prevents a second polling chain from being queued. stopPolling clears this flag together
     * with all pending messages.
     */
    private boolean polling;
    private boolean trackingEnabled;
    VisibilityListener listener;

    // Touch point.
    private float touchX = -999F;
    private float touchY = -999F;


    public VisibilityView(Context context, ExposureParams params) {
        super(context);
        setId(R.id.qy_empty_view_id);
        this.exposureParams = params;
        setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    }

    /**
     * Does nothing until setTracking(true) is called, so attaching alone never starts checks.
     */
    private void startPolling() {
        if (trackingEnabled && !polling) {
            polling = true;
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (listener != null) {
            listener.onWindowFocusChanged(hasWindowFocus);
        }
        if (hasWindowFocus) startPolling();
        else stopPolling();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPolling();
        if (firstAttach.get()) {
            if (firstAttach.getAndSet(false) && listener != null) {
                listener.onShown();
            }
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        startPolling();
        if (firstAttach.get()) {
            if (firstAttach.getAndSet(false) && listener != null) {
                listener.onShown();
            }
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        stopPolling();
        if (!firstAttach.get()) {
            if (!firstAttach.getAndSet(true) && listener != null) {
                listener.onHidden();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPolling();
        if (!firstAttach.get()) {
            if (!firstAttach.getAndSet(true) && listener != null) {
                listener.onHidden();
            }
        }
    }

    public void stopPolling() {
        if (polling) {
            polling = false;
            // Removes every pending message and callback on this handler, not only the polling
            // message.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void setTracking(boolean tracking) {
        trackingEnabled = tracking;
        if (!trackingEnabled && polling) {
            stopPolling();
        } else if (trackingEnabled && !polling) {
            startPolling();
        }
    }

    public void setListener(VisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(Message msg) {
        // trackingEnabled is checked again here, so a message already queued when tracking was
        // turned off does nothing.
        if (msg.what == 1 && trackingEnabled) {
            if (ExposureChecker.isExposed(exposureParams)) {
                // Tracking stays off after a success; a new check needs setTracking(true) again.
                trackingEnabled = false;
                stopPolling();
                ThreadPools.scheduler().execute(new ExposureTask(this));
            } else {// check it later.
                handler.sendEmptyMessageDelayed(1, exposureParams.durationThreshold);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keeps the last ACTION_DOWN point in this view's coordinates. The getters return -999
        // before any touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = ev.getX();
            touchY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    public float getTouchX() {
        return touchX;
    }

    public float getTouchY() {
        return touchY;
    }

}
