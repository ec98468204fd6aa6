/*
 * Turns a loaded slot group into native ad items for the app and posts the list to the main thread
 * through the base handler.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;

import java.util.ArrayList;
import java.util.List;

final class UnionNativeAdLoader extends NativeAdLoaderBase {

    UnionNativeAdLoader(Context context, QyAdSlot adSlot,
                        IQYNative.QYNativeAdListener listener) {
        super(context, adSlot, listener);
    }

    /**
     * A null ad list returns with no callback at all, while an empty list is posted as an empty
     * result. Each item is built with this loader's context and slot.
     */
    @Override
    public void onAdLoaded(@NonNull AdSlotGroup slots) {
        List<AdItem> adItems = slots.getAds();
        if (null == adItems) { return; }

        List<IQyNativeAd> ads = new ArrayList<>();
        for (AdItem adItem : adItems) {
            ads.add(new NativeAdItem(context, adSlot, adItem));
        }
        if (null != listener) {
            handler.post(new NativeAdLoadTask(this, ads));
        }
    }
}
