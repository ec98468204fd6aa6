/*
 * Turns the result of a reward ad request into a reward ad for the caller. On success only the
 * first ad in the group is used. With no ad, an empty notice is posted to the scheduler. A
 * direct-download ad is built as a template reward ad, which receives the listener itself. Any
 * other ad becomes a true-view reward ad, delivered to the listener through a posted tracking
 * task. Failures are posted as error tasks, so the listener's error callback runs on the
 * scheduler.
 */
package com.norvabex.sspsdk.ad;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.overlay.TemplateRewardAd;
import com.norvabex.sspsdk.overlay.TrueViewRewardAd;
import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.List;

/**
 * a callback of {@link AdRequestCallback} to handle the result of loading reward ad request.
 */
class RewardAdCallback implements AdRequestCallback {
    final NativeAdLoader loader;
    final QyAdSlot slot;
    final IQYNative.RewardVideoAdListener listener;

    RewardAdCallback(NativeAdLoader loader, QyAdSlot slot, IQYNative.RewardVideoAdListener listener) {
        this.loader = loader;
        this.slot = slot;
        this.listener = listener;
    }

    @Override
    public void onAdLoaded(@NonNull AdSlotGroup result) {
        Context context = loader.context;
        QyAdSlot adSlot = slot;
        IQYNative.RewardVideoAdListener adListener = listener;
        // choose first ad in advertising result
        AdItem ad = null;
        List<AdItem> ads = result.getAds();
        // A null or empty list leaves ad null, so the request falls into the empty branch.
        if (ads != null && ads.size() > 0) {
            ad = ads.get(0);
        }
        if (ad == null) {
            ThreadPools.scheduler().post(new RewardEmptyTask(adListener));
        } else if (ad.isDirectDownloadType()) {
            // Nothing is posted in this branch; any delivery to the listener is left to the
            // template reward ad, which is handed the listener.
            new TemplateRewardAd(context, adSlot, ad, adListener);
        } else {
            TrueViewRewardAd trueViewRewardAd = new TrueViewRewardAd(adSlot, adSlot.getVideoAdOrientation(), ad);
            ThreadPools.scheduler().post(new AdxTrackingEvent(adListener, trueViewRewardAd));
        }

    }

    @Override
    public void onAdFailed(int code, @NonNull String message) {
        ThreadPools.scheduler().post(new RewardErrorTask(this, code, message));
    }
}
