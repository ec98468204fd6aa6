/*
 * Turns a banner request's result into an IQyBanner for the caller's listener. Only the first ad
 * is used. A direct-download ad is loaded again through a union client chosen by its dsp name, and
 * TemplateAdListener finishes delivery asynchronously. Any other ad is rendered locally as a
 * BannerAdView. Failures inside onAdLoaded end in the listener's onError: code 5 for no ads, 4
 * when no view was created and 2 for a thrown exception.
 */
package com.norvabex.sspsdk.ad.banner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.adn.config.AdnConfig;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.unionsdk.QiClient;
import com.norvabex.unionsdk.QiClientFactory;
import com.norvabex.unionsdk.QiSlot;

import java.util.List;

/**
 * callback on loading QY ad.
 */
final class BannerRequestCallback implements AdRequestCallback {
    final Context context;
    final QyAdSlot slot;
    final IQYNative.BannerAdListener listener;

    BannerRequestCallback(IQYNative.BannerAdListener listener, Context context, QyAdSlot slot) {
        this.listener = listener;
        this.context = context;
        this.slot = slot;
    }

    @Override
    public void onAdLoaded(@NonNull AdSlotGroup result) {
        try {
            List<AdItem> ads = result.getAds();
            if (ads == null || ads.size() <= 0) {
                listener.onError(5, "has empty ad.");
                return;
            }

            // template ad
            AdItem ad = ads.get(0);
            if (ad.isDirectDownloadType()) {
                // The start time is captured before the union load so TemplateAdListener can
                // report the request's duration in its pingback.
                long startTime = System.currentTimeMillis();
                QiClient adnLoader = QiClientFactory.getQiClient(ad.dspName(), context);
                // Requests a single ad, passing the ad's adn code id and its adm token; the adn ad
                // type is looked up in config for this slot's code id and the adn code id.
                adnLoader.loadAd(
                        new QiSlot.Builder()
                                .codeId(ad.getAdnCodeId())
                                .count(1)
                                .adType(AdnConfig.getInstance()
                                        .getAdnAdType(slot.getCodeId(), ad.getAdnCodeId(), 2))
                                .token(ad.getAdm())
                                .build(),
                        new TemplateAdListener(this, ad, startTime));
                // Returns without notifying the listener; TemplateAdListener does that when the
                // union client answers.
                return;
            }

            BannerAdView qyAd = new BannerAdView(context, ad, slot);
            View bannerView = qyAd.getBannerView();
            // A null view means the ad had no url and BannerAdView skipped building it.
            if (bannerView != null) {
                listener.onBannerAdLoad(qyAd);
            } else {
                listener.onError(4, "create ad view error.");
            }
        } catch (Exception e) {
            Logger.logError("ssp_Banner", "getBannerAd onSuccess: ", e);
            // getMessage can be null, so the listener may receive a null message with code 2.
            listener.onError(2, e.getMessage());
        }
    }

    @Override
    public void onAdFailed(int code, @NonNull String message) {
        // Exceptions thrown by the listener are caught and logged so they don't propagate back
        // into the request pipeline.
        try {
            listener.onError(code, message);
        } catch (Throwable e) {
            Logger.logError("ssp_Banner", "onError: ", e);
        }
    }
}
