package com.norvabex.sspsdk.ad;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyRewardVideoAd;

/**
 * Delivers a loaded reward ad to the app's listener when the scheduler runs it.
 */
class AdxTrackingEvent implements Runnable {
    final IQYNative.RewardVideoAdListener listener;
    final IQyRewardVideoAd ad;

    AdxTrackingEvent(IQYNative.RewardVideoAdListener listener, IQyRewardVideoAd ad) {
        this.listener = listener;
        this.ad = ad;
    }

    @Override
    public void run() {
        listener.onRewardVideoAdLoad(ad);
    }
}
