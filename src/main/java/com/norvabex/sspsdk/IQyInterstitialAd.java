/*
 * Declares only the callback set for interstitial ad events: show, click, close, going back and
 * video playback.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;

public interface IQyInterstitialAd {

    @Keep
    interface IAdInteractionListener {

        /**
         * 插屏广告曝光
         */
        void onAdShow();

        /**
         * 插屏广告点击
         */
        void onAdClick();

        /**
         * 插屏广告被关闭
         */
        void onAdClose();

        void onAdGoBack();

        /**
         * Video playback lifecycle callbacks follow.
         */
        void onAdStart();

        void onAdStop();

        void onAdComplete();

        void onAdPlayError();
    }

}
