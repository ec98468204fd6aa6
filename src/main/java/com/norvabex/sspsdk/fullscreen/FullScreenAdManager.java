package com.norvabex.sspsdk.fullscreen;

import android.content.Context;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adn.config.AdnConfig;
import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.List;

/**
 * Turns a loaded full-screen slot into an IQyFullScreenAd: ADN ads load through FullScreenAdLoader,
 * SSP ads are laid out directly. The app's listener is always called on the main thread.
 */
public class FullScreenAdManager {

    /**
     * Template loading (FullScreenAdLoader) when the ADN config names no type for the code.
     */
    private static final int DEFAULT_ADN_AD_TYPE = 6;

    public static void dispatch(QyAdSlot slot, AdSlotGroup result, Context context,
                                IQYNative.FullScreenAdListener listener) {
        List<AdItem> ads = result.getAds();
        if (ads == null || ads.isEmpty()) {
            postError(listener, 5, "has empty ad.");
            return;
        }
        AdItem ad = ads.get(0);
        if (ad.isDirectDownloadType()) {
            int adType = AdnConfig.getInstance().getAdnAdType(slot.getCodeId(), ad.getAdnCodeId(),
                    DEFAULT_ADN_AD_TYPE);
            new FullScreenAdLoader(adType, ad, slot, context, new AdLoadCallback(listener));
            return;
        }
        AdReadyCallback callback = new AdReadyCallback(listener);
        NativeFullScreenAdWrapper wrapper = new NativeFullScreenAdWrapper(ad, slot, null, context,
                new FullScreenAdController(ad));
        callback.ad = wrapper;
        wrapper.createAdLayout(callback);
    }

    static void postError(final IQYNative.FullScreenAdListener listener, final int code,
                          final String msg) {
        ThreadPools.scheduler().post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, msg);
            }
        });
    }

    /**
     * Receives the wrapper of an ADN ad.
     */
    static class AdLoadCallback implements FullScreenAdListener<IQyFullScreenAd> {
        final IQYNative.FullScreenAdListener listener;

        AdLoadCallback(IQYNative.FullScreenAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(IQyFullScreenAd ad) {
            ThreadPools.scheduler().post(new AdLoadNotifier(this, ad));
        }

        @Override
        public void onError(int code, String msg) {
            postError(listener, code, msg);
        }
    }

    /**
     * Told when the layout of ad is ready.
     */
    static class AdReadyCallback implements FullScreenAdListener<Boolean> {
        final IQYNative.FullScreenAdListener listener;
        IQyFullScreenAd ad;

        AdReadyCallback(IQYNative.FullScreenAdListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(Boolean created) {
            ThreadPools.scheduler().post(new AdLoadNotifierTask(this));
        }

        @Override
        public void onError(int code, String msg) {
            postError(listener, code, msg);
        }
    }
}
