/*
 * Turns the result of a reward ad request into a call to QyTrueViewActivity.postAdShow, with the
 * index given at construction. A failed request, or a load with a null or empty ad list, passes
 * null, and postAdShow then shows a busy toast instead of swapping ads.
 */
package com.norvabex.sspsdk.ssp.activity;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;

import java.util.List;

class AdLoadCallback implements AdRequestCallback {
    final QyTrueViewActivity activity;

    final int adIndex;

    AdLoadCallback(QyTrueViewActivity activity, int adIndex) {
        this.activity = activity;
        this.adIndex = adIndex;
    }

    @Override
    public void onAdLoaded(@NonNull AdSlotGroup adSlotGroup) {
        List<AdItem> ads = adSlotGroup.getAds();
        if (ads == null || ads.isEmpty()) {
            QyTrueViewActivity.postAdShow(activity, null, adIndex);
        } else {
            // Only the first ad in the group is used; any others are ignored.
            QyTrueViewActivity.postAdShow(activity, (AdItem) adSlotGroup.getAds().get(0), adIndex);
        }
    }

    @Override
    public void onAdFailed(int code, @NonNull String msg) {
        QyTrueViewActivity.postAdShow(activity, null, adIndex);
    }
}
