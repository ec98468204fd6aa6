/*
 * Stand-in for the maker's ad-network SDK (com.norvabex.unionsdk), which can't be had: not the
 * real thing. It holds only the members the SDK calls and lets its ad-network path run.
 */
package com.norvabex.unionsdk;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the ads of one network. The ad's data is what the slot carries: the token the ad server
 * put in the item (adm) and the code id. Results arrive on the main thread.
 */
public final class QiClient {
    public static final int ERROR_NO_CODE_ID = 40001;
    public static final int ERROR_NO_TOKEN = 40002;
    public static final int ERROR_BAD_COUNT = 40003;

    private final int adnType;
    private final Handler handler = new Handler(Looper.getMainLooper());

    QiClient(int adnType) {
        this.adnType = adnType;
    }

    public interface AdListener {
        void onError(int code, String message);

        void onAdLoad(List<QiAd> ads);
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<QiNativeAd> ads);
    }

    public void loadAd(final QiSlot slot, final NativeAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int error = check(slot);
                if (error != 0) {
                    listener.onError(error, message(error));
                    return;
                }
                List<QiNativeAd> ads = new ArrayList<>(slot.count);
                for (int i = 0; i < slot.count; i++) {
                    ads.add(new QiNativeAd(adnType, slot));
                }
                listener.onNativeAdLoad(ads);
            }
        });
    }

    public void loadTemplateAd(final QiSlot slot, final AdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int error = check(slot);
                if (error != 0) {
                    listener.onError(error, message(error));
                    return;
                }
                List<QiAd> ads = new ArrayList<>(slot.count);
                for (int i = 0; i < slot.count; i++) {
                    ads.add(new QiAd(adnType, slot));
                }
                listener.onAdLoad(ads);
            }
        });
    }

    private static int check(QiSlot slot) {
        if (TextUtils.isEmpty(slot.codeId)) {
            return ERROR_NO_CODE_ID;
        }
        if (TextUtils.isEmpty(slot.token)) {
            return ERROR_NO_TOKEN;
        }
        return slot.count > 0 ? 0 : ERROR_BAD_COUNT;
    }

    private static String message(int error) {
        switch (error) {
            case ERROR_NO_CODE_ID:
                return "slot has no code id";
            case ERROR_NO_TOKEN:
                return "no ad: slot has no token";
            default:
                return "ad count must be positive";
        }
    }
}
