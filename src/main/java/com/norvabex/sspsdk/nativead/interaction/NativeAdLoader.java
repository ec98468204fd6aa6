/*
 * Picks a loader from the slot's ad type. Type 2 starts an AdProvider request with AdType.BANNER
 * and request count 100, type 3 starts a splash request, and any other type fails at once with
 * code 10.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.content.Context;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.adrequest.AdProvider;
import com.norvabex.sspsdk.type.AdType;

/**
 * 拉取原生广告并渲染成交互广告
 */
public final class NativeAdLoader {

  /**
   * 根据广告类型，拉取广告
   *
   * @param adSlot   广告位对象
   * @param listener 回调对象
   */
  public static void load(@NonNull final Context context,
                          @NonNull final QyAdSlot adSlot,
                          @NonNull final IQYNative.QYNativeAdListener listener) {
    NativeAdLoaderBase loader;
    switch (adSlot.getAdType()) {
      case 2:
        loader = new UnionNativeAdLoader(context, adSlot, listener);
        // The loader itself is the request listener, so the results go back to
        // UnionNativeAdLoader.
        AdProvider.builder().setAdSlot(loader.adSlot).setRequestCount(100)
            .setAdType(AdType.BANNER).setListener(loader).build().startRequest();
        break;
      case 3:
        new SplashNativeAdLoader(context, adSlot, listener).requestAd();
        break;
      default:
        listener.onError(10, "ad type is not support.");
    }
  }
}
