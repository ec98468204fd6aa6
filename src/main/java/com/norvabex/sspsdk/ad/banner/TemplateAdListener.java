/*
 * Completes the direct-download branch of a banner request once the union client answers. On
 * success, the first returned native ad is wrapped in a UnionNativeAdWrapper and handed to the
 * request's listener, or code 4 is reported if no banner view was built. A client error is
 * reported as code 12 with a message built from the dsp name. An error or a non-empty ad list
 * records an adn server pingback with the time elapsed since the request started; an empty list
 * reports code 12 and records none.
 */
package com.norvabex.sspsdk.ad.banner;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.unionsdk.QiClient;
import com.norvabex.unionsdk.QiNativeAd;

import java.util.List;

class TemplateAdListener implements QiClient.NativeAdListener {
    final BannerRequestCallback callback;
    final AdItem adItem;
    final long startTime;

    TemplateAdListener(BannerRequestCallback callback, AdItem adItem, long startTime) {
        this.callback = callback;
        this.adItem = adItem;
        this.startTime = startTime;
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        String realError = CommonUtils.buildErrorMessage(adItem.getDspName(), errorCode, errorMessage);
        Logger.logError("ssp_Banner", "loadTemplateAd(): error, adId:"
                + adItem.getPosition() + ";" + realError, null);

        // The listener gets the built message, while the pingback gets the client's raw code and
        // message.
        callback.listener.onError(12, realError);
        PingbackManager.getInstance().recordAdnServerEvent(adItem, System.currentTimeMillis() - startTime,
                errorMessage, errorCode, false);
    }

    @Override
    public void onNativeAdLoad(List<QiNativeAd> ads) {
        adItem.getPosition();
        if (ads != null && ads.size() > 0) {
            UnionNativeAdWrapper qyAd = new UnionNativeAdWrapper(callback.context, adItem, ads.get(0), callback.slot);
            // Only the wrapper's bannerView is checked; when it is null the caller gets code 4,
            // yet the pingback below still records success.
            if (qyAd.bannerView != null) {
                callback.listener.onBannerAdLoad(qyAd);
            } else {
                callback.listener.onError(4, "create ad view error.");
            }

            PingbackManager.getInstance().recordAdnServerEvent(adItem,
                    System.currentTimeMillis() - startTime, "", 0, true);
        } else {
            callback.listener.onError(12, CommonUtils.buildErrorMessage(adItem.getDspName(), -999, "adn callback list is empty."));
        }
    }
}
