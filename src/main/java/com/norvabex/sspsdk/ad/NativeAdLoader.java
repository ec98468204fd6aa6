/*
 * Implements the public ad entry points. Each load method first checks the slot's code id, then
 * hands the request to one pipeline: the banner helper, the splash manager, the generic ad
 * provider for reward and full-screen, or the nativead loader. A failed check reports through the
 * caller's listener and stops the request. For splash, full-screen and native loads the check is
 * skipped when the configured app id marks a qc app, so those requests go ahead even without a
 * code id. The reward and full-screen callbacks created here read the stored context.
 */
package com.norvabex.sspsdk.ad;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.banner.BannerAdHelper;
import com.norvabex.sspsdk.adrequest.AdProvider;
import com.norvabex.sspsdk.splash.SplashAdManager;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.ssp.callback.AdErrorCallback;
import com.norvabex.sspsdk.type.AdType;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NativeAdLoader implements IQYNative {
    final Context context;

    public NativeAdLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadBannerAd(@NonNull QyAdSlot adSlot, @NonNull BannerAdListener listener) {
        if (validateRequest(adSlot.getCodeId(), listener)) {
            return;
        }

        adSlot.getCodeId();
        // The listener is wrapped so that success and failure are re-posted through the scheduler
        // instead of firing on the thread that reports them.
        BannerAdHelper.request(context, adSlot, new BannerListenerWrapper(this, listener));
    }

    @Override
    public void loadSplashAd(@NonNull QyAdSlot adSlot, @NonNull SplashAdListener listener) {
        if (!SdkGlobals.isQcApp() && validateRequest(adSlot.getCodeId(), listener)) {
            return;
        }

        adSlot.getCodeId();
        new SplashAdManager(context).load(adSlot, listener);
    }

    @Override
    public void loadRewardVideoAd(@NonNull QyAdSlot adSlot, @NonNull RewardVideoAdListener listener) {
        if (validateRequest(adSlot.getCodeId(), listener)) {
            return;
        }
        adSlot.getCodeId();
        FeedbackLogger.getInstance().clear();
        AdProvider.builder()
                .setAdSlot(adSlot)
                .setAdType(AdType.REWARD)
                .setAdnEnabled(SdkGlobals.isQcApp())
                .setListener(new RewardAdCallback(this, adSlot, listener))
                .build()
                .startRequest();
    }

    @Override
    public void loadFullScreenAd(@NonNull QyAdSlot adSlot, @NonNull FullScreenAdListener listener) {
        if (!SdkGlobals.isQcApp() && validateRequest(adSlot.getCodeId(), listener)) {
            return;
        }
        adSlot.getCodeId();
        AdProvider.builder()
                .setAdType(AdType.FULL_SCREEN)
                .setAdnEnabled(true)
                .setAdSlot(adSlot)
                .setListener(new FullScreenAdCallback(this, adSlot, listener))
                .build()
                .startRequest();
    }

    @Override
    public void loadNativeAd(@NonNull QyAdSlot adSlot, @NonNull QYNativeAdListener listener) {
        if (!SdkGlobals.isQcApp() && validateRequest(adSlot.getCodeId(), listener)) {
            return;
        }

        com.norvabex.sspsdk.nativead.interaction.NativeAdLoader.load(context, adSlot, listener);
    }

    /**
     * Returns true when the request must stop. Only an empty code id with a non-null callback
     * stops it, and that callback receives code 6. With a null callback the method returns false,
     * so the load goes ahead even with an empty code id.
     */
    private boolean validateRequest(String codeId, AdErrorCallback callback) {
        if (AppUtils.isNullOrEmpty(codeId) && callback != null) {
            callback.onError(6, "code id or load callback is null");
            return true;
        }
        return false;
    }
}
