/*
 * Receives the outcome of a full-screen ad request and routes it. A successful slot group goes to
 * the full-screen manager together with the slot, the loader's context and the listener. A failure
 * is wrapped in a task and posted to the shared scheduler, so the caller's error callback runs
 * there.
 */
package com.norvabex.sspsdk.ad;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.fullscreen.FullScreenAdManager;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.Logger;

class FullScreenAdCallback implements AdRequestCallback {
    final NativeAdLoader loader;
    final QyAdSlot slot;
    final IQYNative.FullScreenAdListener listener;

    FullScreenAdCallback(NativeAdLoader loader, QyAdSlot slot, IQYNative.FullScreenAdListener listener) {
        this.loader = loader;
        this.slot = slot;
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(@NonNull AdSlotGroup result) {
        // Success handling, including the thread it runs on, is left entirely to
        // FullScreenAdManager.
        FullScreenAdManager.dispatch(slot, result, loader.context, listener);
    }

    @Override
    public void onAdFailed(int code, @NonNull String message) {
        try {
            // The post is guarded so that an exception thrown while scheduling is logged here
            // instead of propagating back into the request pipeline.
            ThreadPools.scheduler().post(new FullScreenErrorTask(this, code, message));
        } catch (Throwable throwable) {
            Logger.logError("ssp_sdk", "loadPauseAd onError: ", throwable);
        }
    }
}
