/*
 * Starts a banner ad request. It builds an ad provider for the banner type, with adn enabled and
 * the caller's slot, and attaches a request callback that turns the returned ads into banners for
 * the listener.
 */
package com.norvabex.sspsdk.ad.banner;

import android.content.Context;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.adrequest.AdProvider;
import com.norvabex.sspsdk.type.AdType;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BannerAdHelper {

    /**
     * request ads.
     */
    public static void request(Context context, QyAdSlot adSlot, IQYNative.BannerAdListener listener) {
        AdProvider provider = AdProvider.builder()
                .setAdType(AdType.BANNER)
                .setAdnEnabled(true)
                .setAdSlot(adSlot)
                .setListener(new BannerRequestCallback(listener, context, adSlot))
                .build();

        // The request runs asynchronously; results reach the listener only through
        // BannerRequestCallback.
        provider.startRequest();
    }
}
