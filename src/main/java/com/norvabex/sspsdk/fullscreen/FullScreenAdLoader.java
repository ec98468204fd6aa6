/*
 * Requests one full-screen ad from the demand source named by the ad item, through that source's
 * client. It acts as the client's callback target. Template results are wrapped directly. Native
 * results are first built into a layout, and only then delivered. Every outcome is reported to the
 * caller's listener, and a pingback records the elapsed time since the loader was created.
 */
package com.norvabex.sspsdk.fullscreen;

import android.content.Context;
import android.os.SystemClock;

import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.unionsdk.QiAd;
import com.norvabex.unionsdk.QiClient;
import com.norvabex.unionsdk.QiClientFactory;
import com.norvabex.unionsdk.QiNativeAd;
import com.norvabex.unionsdk.QiSlot;

import java.util.List;

class FullScreenAdLoader implements QiClient.AdListener, QiClient.NativeAdListener {
    private final FullScreenAdListener<IQyFullScreenAd> listener;
    private final AdItem adInfo;
    private final Context context;
    private final QyAdSlot slot;
    /**
     * Captured when the field initializer runs, before the constructor body. Latency therefore
     * covers client lookup and the whole request, measured on the monotonic elapsed-realtime
     * clock.
     */
    private final Long requestTime = SystemClock.elapsedRealtime();

    FullScreenAdLoader(int adType, AdItem adInfo, QyAdSlot slot, Context context,
        FullScreenAdListener<IQyFullScreenAd> listener) {
        this.listener = listener;
        this.adInfo = adInfo;
        this.context = context;
        this.slot = slot;
        // 获取对应adn
        QiClient qiClient;
        // If no client can be obtained, the loader reports through its own onError (listener code
        // 12 plus a failure pingback) and returns without issuing a request.
        try {
            qiClient = QiClientFactory.getQiClient(adInfo.dspName(), context);
        } catch (Throwable e) {
            this.onError(-999, "adn type not support!");
            return;
        }
        // 使用adn sdk获取相应广告结果
        QiSlot qiSlot = new QiSlot.Builder()
            .codeId(this.adInfo.getAdnCodeId())
            .count(1)
            .adType(adType)
            .token(this.adInfo.getAdm())
            .build();
        // adType 6 takes the template path and answers through onAdLoad; any other type takes
        // loadAd, whose results arrive at whichever listener interface the client calls.
        if (6 == adType) {
            qiClient.loadTemplateAd(qiSlot, this);
        } else {
            qiClient.loadAd(qiSlot, this);
        }
    }

    @Override
    public void onAdLoad(List<QiAd> list) {
        adInfo.getPosition();
        // Only the first ad is used, so the list must hold at least one element.
        QiAd qiAd = list.get(0);
        QiFullScreenAdWrapper adWrapper = new QiFullScreenAdWrapper(adInfo, qiAd);
        // 回调接口，封装adn sdk
        listener.onSuccess(adWrapper);
        // Success pingbacks send an empty message and code 0.
        PingbackManager.getInstance().recordAdnServerEvent(adInfo,
            SystemClock.elapsedRealtime() - requestTime, "", 0, true);
    }

    @Override
    public void onError(int code, String msg) {
        String err = CommonUtils.buildErrorMessage(adInfo.getDspName(), code, msg);
        Logger.logError("ssp_full_screen", "loadTemplateAd(): error, adId:" + adInfo.getPosition() + ";" + err, null);
        // The listener sees code 12 with the composed message, while the pingback keeps the raw
        // code and message.
        listener.onError(12, err);
        PingbackManager.getInstance().recordAdnServerEvent(adInfo,
            SystemClock.elapsedRealtime() - requestTime, msg, code, false);
    }

    @Override
    public void onNativeAdLoad(List<QiNativeAd> list) {
        adInfo.getPosition();
        QiNativeAd nativeAd = list.get(0);
        // Each native ad gets its own controller, so SDK callbacks report against this ad item.
        NativeFullScreenAdWrapper adWrapper = new NativeFullScreenAdWrapper(adInfo, slot, nativeAd, context,
            new CustomizeVideoAdController(adInfo, nativeAd));
        // The caller's success is deferred until the layout is built; a layout failure becomes
        // listener code 13.
        adWrapper.createAdLayout(new FullScreenAdListener<Boolean>() {
            @Override
            public void onSuccess(Boolean created) {
                // 回调接口，封装adn sdk
                listener.onSuccess(adWrapper);
            }

            @Override
            public void onError(int code, String msg) {
                String err = CommonUtils.buildErrorMessage(adInfo.getDspName(), code, msg);
                listener.onError(13, err);
            }
        });

        // Recorded immediately after layout creation is started, as a success regardless of how
        // the layout later turns out.
        PingbackManager.getInstance().recordAdnServerEvent(adInfo,
            SystemClock.elapsedRealtime() - requestTime, "", 0, true);
    }

}
