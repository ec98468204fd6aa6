/*
 * Handles visibility events from a banner's one-pixel impression view; only exposure does
 * anything. On an exposure whose ad item is not yet marked as impression-tracked, it records an
 * impression with the exposure tag, the banner group's rectangle, the size and the time elapsed
 * since the params' exposed time. It then schedules BannerImpressionTask two seconds later and
 * tells the caller's interaction listener that the ad was shown.
 */
package com.norvabex.sspsdk.ad.banner;

import android.support.constraint.ConstraintLayout;
import android.view.ViewGroup;

import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.feedback2.ExposureParams;
import com.norvabex.sspsdk.feedback2.VisibilityView;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

class BannerWindowListener implements VisibilityView.VisibilityListener {
    final BannerAdView adView;
    final ViewGroup group;

    BannerWindowListener(BannerAdView adView, ViewGroup group) {
        this.adView = adView;
        this.group = group;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }

    @Override
    public void onShown() {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public void onExposed(ExposureParams params) {
        // The ad item's impression flag guards against repeat exposures; once it is set, nothing
        // is tracked, scheduled or reported.
        if (adView.bannerInfo.isImpressionTracked()) {
            return;
        }

        Map<AdDataKey, Object> impressionParams = new HashMap<>(4);
        impressionParams.put(AdDataKey.KEY_VIEW_COORDINATE, params.getTag());
        impressionParams.put(AdDataKey.KEY_TOKEN_VIEW_COORDINATE, CommonUtils.describeViewRect(group));
        impressionParams.put(AdDataKey.KEY_AD_VIEW_RECT, params.getSize());
        impressionParams.put(AdDataKey.KEY_IMPRESSION_INTERVAL_TIME, System.currentTimeMillis() - params.getExposedTime());
        AdEventDispatcher.getInstance().trackAdEvent(adView.bannerInfo, AdEvent.AD_EVENT_IMPRESSION, impressionParams);
        ((ConstraintLayout) adView.bannerView).postDelayed(new BannerImpressionTask(this), 2_000L);
        if (adView.interactionListener != null) {
            adView.interactionListener.onAdShow();
        }
    }
}
