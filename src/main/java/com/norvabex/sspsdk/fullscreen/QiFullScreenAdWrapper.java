package com.norvabex.sspsdk.fullscreen;

import android.app.Activity;

import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.unionsdk.QiAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen ad rendered by the ADN template; its events are tracked and passed to the app.
 */
class QiFullScreenAdWrapper implements IQyFullScreenAd {
    private final AdItem adInfo;
    private final QiAd qiAd;

    QiFullScreenAdWrapper(AdItem adInfo, QiAd qiAd) {
        this.adInfo = adInfo;
        this.qiAd = qiAd;
    }

    @Override
    public void setAdInteractionListener(final AdInteractionListener listener) {
        qiAd.setInteractionListener(new QiAd.InteractionListener() {
            @Override
            public void onAdShow() {
                AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_IMPRESSION, null);
                AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_START, null);
                if (listener != null) {
                    listener.onAdShow();
                }
            }

            @Override
            public void onAdClose() {
                if (listener != null) {
                    listener.onAdClose();
                }
            }

            @Override
            public void onVideoComplete() {
                AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_COMPLETE, null);
                if (listener != null) {
                    listener.onVideoComplete();
                }
            }

            @Override
            public void onVideoError(int code, String msg) {
                if (listener != null) {
                    listener.onError(13, CommonUtils.buildErrorMessage(adInfo.getDspName(), code, msg));
                }
            }

            @Override
            public void onAdClick() {
                Map<AdDataKey, Object> extras = new HashMap<>(1);
                extras.put(AdDataKey.KEY_CLICK_AREA, AdClickArea.GRAPHIC);
                AdEventDispatcher.getInstance().trackAdEvent(adInfo, AdEvent.AD_EVENT_CLICK, extras);
                if (listener != null) {
                    listener.onAdClick();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardType, String rewardName,
                                       int errorCode, String msg) {
            }

            @Override
            public void onSkippedVideo() {
            }

            @Override
            public void onDownloadStatusChanged(int status, int progress) {
            }
        });
    }

    @Override
    public void showAd(final Activity activity) {
        ThreadPools.scheduler().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                qiAd.show(activity);
            }
        });
    }

    @Override
    public Map<String, String> getAdExtra() {
        return adInfo.getTrackingParams();
    }

    @Override
    public void destroy() {
        qiAd.destroy();
    }
}
