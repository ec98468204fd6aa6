package com.norvabex.sspsdk;

import android.support.annotation.Keep;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.ssp.callback.AdErrorCallback;

import java.util.List;

/**
 * Single entry point for every ad format. Each load call takes a QyAdSlot and a listener. On
 * success the listener receives the loaded ad object, and failures go through the inherited
 * AdErrorCallback.
 */
public interface IQYNative {

    @Keep
    interface SplashAdListener extends AdErrorCallback {

        /**
         * This is an callback method for AD is loaded successfully.
         *
         * @param iQySplash Returned by SDK after ad is loaded.
         */
        @MainThread
        void onSplashAdLoad(IQySplash iQySplash);

        /**
         * This is an callback method for AD is timeout.
         */
        void onTimeout();
    }

    /**
     * 开屏 splash 广告位
     *
     * @param qyAdSlot ad slot
     * @param listener         with callback methods
     */
    @Keep
    void loadSplashAd(@NonNull QyAdSlot qyAdSlot,
                      @NonNull SplashAdListener listener);

    /**
     * A callback interface which will be called after loading ad is completed.
     */
    @Keep
    interface BannerAdListener extends AdErrorCallback {

        /**
         * This is an callback method for AD is loaded successfully.
         *
         * @param iQyBanner Returned by SDK after ad is loaded.
         */
        @MainThread
        void onBannerAdLoad(IQyBanner iQyBanner);
    }

    /**
     * Banner 广告位
     * @param qyAdSlot ad slot
     * @param listener         with callback methods
     */
    @Keep
    void loadBannerAd(@NonNull QyAdSlot qyAdSlot,
                      @NonNull BannerAdListener listener);

    @Keep
    interface InterstitialAdListener extends AdErrorCallback {

        /**
         * This is an callback method for AD is loaded successfully.
         *
         * @param iQyInterstitialAd Returned by SDK after ad is loaded.
         */
        @MainThread
        void onInterstitialAdLoad(IQyInterstitialAd iQyInterstitialAd);

    }

    /**
     * 激励视频广告位
     *
     * @param qyAdSlot ad slot
     * @param listener         with callback methods
     */
    @Keep
    void loadRewardVideoAd(@NonNull QyAdSlot qyAdSlot,
                           @NonNull RewardVideoAdListener listener);

    @Keep
    interface RewardVideoAdListener extends AdErrorCallback {

        /**
         * This is an callback method for AD is loaded successfully.
         *
         * @param rewardVideoAd Returned by SDK after ad is loaded.
         */
        @MainThread
        void onRewardVideoAdLoad(IQyRewardVideoAd rewardVideoAd);
    }

    /**
     * 全屏广告位
     *
     * @param qyAdSlot ad slot
     * @param listener         with callback methods
     */
    @Keep
    void loadFullScreenAd(@NonNull QyAdSlot qyAdSlot,
                          @NonNull FullScreenAdListener listener);

    @Keep
    interface FullScreenAdListener extends AdErrorCallback {

        /**
         * This is an callback method for AD is loaded successfully.
         *
         * @param iQyFullScreenAd Returned by SDK after ad is loaded.
         */
        @MainThread
        void onFullScreenAdLoad(IQyFullScreenAd iQyFullScreenAd);
    }

    /**
     * Success delivers a List, so a single load may return several native ads. Like the other load
     * callbacks, onNativeAdLoad is marked for the main thread.
     */
    @Keep
    interface QYNativeAdListener extends AdErrorCallback {

        /**
         * This is an callback method for AD is loaded successfully.
         *
         * @param qyNativeAds Returned by SDK after ad is loaded.
         */
        @MainThread
        void onNativeAdLoad(List<IQyNativeAd> qyNativeAds);



    }

    /**
     * 信息流广告位
     *
     * @param qyAdSlot ad slot
     * @param listener         with callback methods
     */
    @Keep
    void loadNativeAd(@NonNull QyAdSlot qyAdSlot,
                      @NonNull QYNativeAdListener listener);

}
