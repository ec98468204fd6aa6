/*
 * Stand-in for the maker's ad-network SDK (com.norvabex.unionsdk), which can't be had: not the
 * real thing. It holds only the members the SDK calls and lets its ad-network path run.
 */
package com.norvabex.unionsdk;

import android.content.Context;
import android.text.TextUtils;

/**
 * Hands out the client of an ad network and the bid tokens sent with ad requests.
 */
public final class QiClientFactory {

    private QiClientFactory() {
    }

    /**
     * @throws IllegalArgumentException when the item names no ad network (type 0 or less)
     */
    public static QiClient getQiClient(int adnType, Context context) {
        if (adnType <= 0) {
            throw new IllegalArgumentException("adn type not support: " + adnType);
        }
        return new QiClient(adnType);
    }

    /**
     * Token of one code of a network, "adnType:codeId:adType:package"; null for a slot without
     * a code id.
     */
    public static String getToken(Context context, int adnType, QiSlot slot) {
        if (slot == null || TextUtils.isEmpty(slot.codeId)) {
            return null;
        }
        return adnType + ":" + slot.codeId + ":" + slot.adType + ":" + context.getPackageName();
    }

    /** The stand-in has no buyer id. */
    public static String getGDTBuyerId() {
        return null;
    }
}
