/*
 * Adapts a union native ad to the banner ad view. The constructor registers one event listener on
 * the native ad. That listener turns clicks and shows into tracking events and app listener calls,
 * and passes download status and progress to the banner view. The video lifecycle hooks go the
 * other way, reporting start, finish and error of the banner's own player to the native ad's
 * customize video. destroy releases the native ad and clears the field, so later hooks do nothing.
 */
package com.norvabex.sspsdk.ad.banner;

import android.content.Context;
import android.view.View;

import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.unionsdk.QiNativeAd;

import java.util.HashMap;
import java.util.Map;

final class UnionNativeAdWrapper extends BannerAdView {

    private QiNativeAd nativeAd;

    UnionNativeAdWrapper(Context context, AdItem adItem, QiNativeAd nativeAd, QyAdSlot adSlot) {
        super(context, adItem, adSlot);
        this.nativeAd = nativeAd;

        QiNativeAd.AdEventListener listener = new QiNativeAd.AdEventListener() {

            // A click on the ad body is tracked with the graphic click area, then the app listener
            // is told.
            @Override
            public void onAdClicked(View view, QiNativeAd nativeAd) {
                bannerInfo.getPosition();

                Map<AdDataKey, Object> extras = new HashMap<>(1);
                extras.put(AdDataKey.KEY_CLICK_AREA, AdClickArea.GRAPHIC);
                AdEventDispatcher.getInstance().trackAdEvent(bannerInfo,
                    AdEvent.AD_EVENT_CLICK, extras);

                IQyBanner.IAdInteractionListener l = interactionListener;
                if (null != l) {
                    l.onAdClick();
                }
            }

            // Works like a body click, but the tracked click area is the button.
            @Override
            public void onAdButtonClick(View view, QiNativeAd nativeAd) {
                bannerInfo.getPosition();

                Map<AdDataKey, Object> extras = new HashMap<>(1);
                extras.put(AdDataKey.KEY_CLICK_AREA, AdClickArea.BUTTON);
                AdEventDispatcher.getInstance().trackAdEvent(bannerInfo,
                    AdEvent.AD_EVENT_CLICK, extras);

                IQyBanner.IAdInteractionListener l = interactionListener;
                if (null != l) {
                    l.onAdClick();
                }
            }

            // Tracks an impression without extras, then calls the app listener's onAdShow.
            @Override
            public void onAdShow(QiNativeAd nativeAd) {
                bannerInfo.getPosition();

                AdEventDispatcher.getInstance().trackAdEvent(bannerInfo,
                    AdEvent.AD_EVENT_IMPRESSION, null);

                IQyBanner.IAdInteractionListener l = interactionListener;
                if (null != l) {
                    l.onAdShow();
                }
            }

            @Override
            public void onAdVideoStatusChanged(int i, long l, long l1, String s,
                                               QiNativeAd nativeAd) {
            }

            // Statuses 1, 2, 5, 6 and 7 pass through unchanged, and any other value becomes 0.
            // Either way the banner view receives the status with the native ad's current download
            // progress, so a status of 3 arrives as 0 with that progress.
            @Override
            public void onAdStatusChanged(int status, QiNativeAd nativeAd) {
                bannerInfo.getPosition();

                int internalStatus = 0;
                switch (status) {
                    case 1:
                        internalStatus = 1;
                        break;

                    case 2:
                        internalStatus = 2;
                        break;

                    case 5:
                        internalStatus = 5;
                        break;

                    case 6:
                        internalStatus = 6;
                        break;

                    case 7:
                        internalStatus = 7;
                        break;

                    default:
                }

                bannerView.updateDownloadProgress(internalStatus, nativeAd.getApkDownloadProgress());
            }
        };

        // Registered in the constructor, so callbacks can arrive as soon as the wrapper exists.
        // Without a bannerView (empty url) nothing is registered; the caller reports error 4.
        if (bannerView != null) {
            nativeAd.registerViewForInteraction(bannerView, bannerView.getClickTargets(),
                bannerView.getDownloadTargets(), null, listener);
        }
    }

    @Override
    protected void onShow() {
        QiNativeAd nativeAd = this.nativeAd;
        if (null != nativeAd) {
            nativeAd.getCustomizeVideo().reportVideoStart();
        }
    }

    @Override
    protected void onHide() {
        QiNativeAd nativeAd = this.nativeAd;
        if (null != nativeAd) {
            nativeAd.getCustomizeVideo().reportVideoFinish();
        }
    }

    /**
     * Reports a video error to the native ad with 0 and -1 for the remaining values.
     * BannerVideoView reaches this from its error callback.
     */
    @Override
    protected void onBind() {
        QiNativeAd nativeAd = this.nativeAd;
        if (null != nativeAd) {
            nativeAd.getCustomizeVideo().reportVideoError(0L, -1, -1);
        }
    }

    /**
     * The base view is destroyed first. The native ad is destroyed once and the field is set to
     * null, so a second destroy and later show, hide or bind calls are skipped.
     */
    @Override
    public void destroy() {
        super.destroy();
        QiNativeAd nativeAd = this.nativeAd;
        if (null != nativeAd) {
            nativeAd.destroy();
            this.nativeAd = null;
        }
    }
}
