/*
 * Builds one native ad item and its view: a VideoAdView when the ad has a playable video and the
 * slot's play option is not MANUAL, otherwise an image view. Image load results go through the
 * video listener, so the app hears of a load or an error either way. onRenderReady reports the
 * impression at most once. Closing first asks for feedback in a popup.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.feedback2.FeedbackPopup;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.player2.VideoAdView;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

final class NativeAdItem extends BaseNativeAd {

    NativeAdItem(@NonNull Context context, @NonNull QyAdSlot adSlot, @NonNull AdItem adInfo) {
        super(context, adSlot, adInfo);

        if (adInfo.hasPlayableVideo()
            && adSlot.getQyVideoPlayOption() != QyVideoPlayOption.MANUAL) {
            adView = VideoAdView.create(this.context, this.adInfo, this.adSlot, true, false, getVideoAdapter());
        } else {
            adView = createImageView(context, adInfo);
        }
    }

    /**
     * The load callback reaches the owning ad through the video adapter, which must be a
     * BaseNativeAd.VideoAdCallbackImpl. A failure is reported as onVideoError with 0 and 0. An ad
     * with a playable video shown as an image loads its cover url; any other ad loads its main
     * url.
     */
    private QYNiceImageView createImageView(final Context context, AdItem adItem) {
        QYNiceImageView imageView = new QYNiceImageView(context);
        imageView.setLoadCallback(new Callback<Integer>() {

            @Override
            public void onResult(Integer result) {
                // 1 means the image loaded; anything else is a load failure
                if ((Integer) result == 1) {
                    BaseNativeAd owner = ((BaseNativeAd.VideoAdCallbackImpl) getVideoAdapter()).nativeAd;
                    IQyNativeAd.IQyVideoAdListener l = owner.videoListener;
                    if (null != l) {
                        l.onVideoLoad(owner);
                    }
                } else {
                    BaseNativeAd owner = ((BaseNativeAd.VideoAdCallbackImpl) getVideoAdapter()).nativeAd;
                    IQyNativeAd.IQyVideoAdListener l = owner.videoListener;
                    if (null != l) {
                        l.onVideoError(owner, 0, 0);
                    }
                }
            }
        });
        String coverUrl;
        if (adItem.hasPlayableVideo()) {
            coverUrl = adItem.getCoverUrl();
        } else {
            coverUrl = adItem.getUrl();
        }
        imageView.loadImage(coverUrl);

        return imageView;
    }

    /**
     * Skips unless bit 1 of the interaction flags is set: flags 2 give 2 & 1 = 0, so nothing is
     * reported. It also skips an ad whose impression is already tracked. The interval is the time
     * since exposure, so an ad exposed at 1000 ms and rendered at 3500 ms gives 2500.
     */
    @Override
    protected void onRenderReady() {
        if ((interactionFlags & 1) == 0) { return; }

        if (adInfo.isImpressionTracked()) { return; }

        Map<AdDataKey, Object> extras = new HashMap<>(4);
        extras.put(AdDataKey.KEY_VIEW_COORDINATE, mediaViewParams.getTag());
        extras.put(AdDataKey.KEY_TOKEN_VIEW_COORDINATE, CommonUtils.describeViewRect(container));
        extras.put(AdDataKey.KEY_AD_VIEW_RECT, mediaViewParams.getSize());
        long now = System.currentTimeMillis();
        extras.put(AdDataKey.KEY_IMPRESSION_INTERVAL_TIME, now - mediaViewParams.getExposedTime());

        AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_IMPRESSION, extras);

        IQyNativeAd.IQyNativeAdInteractionListener l = this.interactionListener;
        if (null != l) {
            l.onAdShow(this);
        }
    }

    /**
     * Only a video view can be muted; for an image view the call does nothing.
     */
    @Override
    public void setMute(boolean mute) {
        if (adView instanceof VideoAdView) {
            VideoAdView adView = (VideoAdView) this.adView;
            adView.setMuted(mute);
        }
    }

    /**
     * After the base cleanup, a video view is also reset.
     */
    @Override
    public void destroy() {
        super.destroy();

        if (adInfo.hasPlayableVideo() && adView instanceof VideoAdView) {
            VideoAdView videoAdView = (VideoAdView) adView;
            videoAdView.reset();
        }
    }

    /**
     * The base close runs only once onFeedbackSelected fires, and the chosen option and index are
     * not used.
     */
    @Override
    protected void handleClose(final View v) {
        new FeedbackPopup(context).setFeedbackListener(new FeedbackPopup.FeedbackListener() {
            @Override
            public void onFeedbackSelected(int index, String option) {
                NativeAdItem.super.handleClose(v);
            }
        }).showAt(v);
    }
}
