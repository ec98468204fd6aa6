package com.norvabex.sspsdk.splash;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.adrequest.SplashAdLoader;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class handles the request to load a splash ad.
 */
public final class SplashAdManager implements AdRequestCallback {
    private final Context context;
    final Handler handler = new Handler(ThreadPools.mainLooper());
    /**
     * Guards the single outcome: whichever of error, success or timeout sets it first is the only
     * one delivered to the listener.
     */
    final AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * Posted once in load and never removed. Once another outcome has been delivered, it does
     * nothing.
     */
    private final Runnable timeoutTask = new TimeoutRunnable(this);

    /**
     * CALLBACK. notify invoker when the ad is ready to show to user.
     */
    IQYNative.SplashAdListener splashListener;

    /**
     * The ad slot of this splash ad.
     */
    private QyAdSlot adSlot;

    /**
     * Create a new instance of manager.
     * @param context an application context.
     */
    public SplashAdManager(Context context) {
        this.context = context;
    }

    /**
     * notify host an error occurred.
     * @param code the error code.
     */
    void notifyError(final int code) {
        if (splashListener == null) {
            return;
        }
        if (loaded.compareAndSet(false, true)) {
            // Error callbacks run on the main looper; an exception from the host is logged, not
            // rethrown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        splashListener.onError(code, "");
                    } catch (Exception e) {
                        Logger.logError("ssp_splash_manager", "splash callbackError: ", e);
                    }
                }
            });

            // Try to refresh the ad data for next splash.
            if (adSlot.isSupportPreRequest()) {
                // Only the first outcome triggers this refresh, since it sits inside the
                // compareAndSet branch.
                SplashAdLoader.preRequest(adSlot, 0);
            }
        }
    }

    /**
     * The splash reports readiness back through ManagerSplashHost, which ends in notifyLoaded or
     * notifyError(9).
     */
    static void startSplash(SplashAdManager manager, AdItem ad) {
        SplashAdImpl splash = new SplashAdImpl(manager.context, manager.adSlot);
        // Bind ad data to the splash.
        splash.setHostListener(new ManagerSplashHost(manager));
        splash.bindAd(ad);
    }

    static void notifyLoaded(SplashAdManager from, final SplashAdImpl data) {
        // Success is delivered only if no error or timeout was delivered before it.
        if (from.splashListener != null && from.loaded.compareAndSet(false, true)) {
            from.handler.post(new SplashLoadSuccessTask(from, data));
        }
    }

    /**
     * Load the splash ad according ad slot, we also support callback when loaded.
     * @param slot the ad slot to request.
     * @param listener the callback when ad state changed.
     */
    public void load(QyAdSlot slot, @NonNull IQYNative.SplashAdListener listener) {
        // The timeout is at least 1380 ms: a slot timeout of 500 waits 1380, and one of 3000 waits
        // 3000. The request uses this manager as its callback.
        this.splashListener = listener;
        this.adSlot = slot;
        // Make sure we call the timeout
        handler.postDelayed(timeoutTask, Math.max(slot.getTimeOut(), 1380));
        new SplashAdLoader().requestAd(slot, 0, this);
    }

    @Override
    public void onAdLoaded(@NonNull final AdSlotGroup data) {
        if (splashListener == null) {
            return;
        }
        try {
            final List<AdItem> ads = data.getAds();
            if (ads != null && !ads.isEmpty()) {
                // start show the ad, only the first ad item is used
                ads.size();
                // Binding and view creation run on the scheduler, not on the request callback
                // thread.
                ThreadPools.scheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        startSplash(SplashAdManager.this, ads.get(0));
                    }
                });
            } else {
                // Error 3 means the response had no ads; error 2 means reading the response threw.
                notifyError(3);
            }
        } catch (Exception e) {
            Logger.logError("ssp_splash_manager", "onSuccess: ", e);
            notifyError(2);
        }
    }

    @Override
    public void onAdFailed(int code, @NonNull String msg) {
        if (splashListener != null) {
            notifyError(code);
        }
    }
}
