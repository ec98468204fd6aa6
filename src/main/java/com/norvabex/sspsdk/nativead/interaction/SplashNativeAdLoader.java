/*
 * Requests splash ads, renders the first returned item and reports success or failure to the host
 * listener at most once, racing against a timeout. requestStarted is the single gate: whichever of
 * render success, render error, load failure or timeout claims it first wins, and later outcomes
 * are dropped. Results are posted through the inherited handler.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.SplashAdLoader;
import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 开屏原生广告拉取
 */
final class SplashNativeAdLoader extends NativeAdLoaderBase {

  private final Handler timeoutHandler = new Handler(ThreadPools.mainLooper());
  private final AtomicBoolean requestStarted = new AtomicBoolean(false);
  private final Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      onAdFailed(11, "splash time out.");
    }
  };

  SplashNativeAdLoader(Context context, QyAdSlot adSlot, IQYNative.QYNativeAdListener listener) {
    super(context, adSlot, listener);
  }

  void requestAd() {
    // The timeout is never below 1380 ms: a slot timeout of 500 gives 1380, and one of 3000 gives
    // 3000.
    int timeout = Math.max(adSlot.getTimeOut(), 1380);
    // The timer is armed before the request starts, so a load that never answers still fails with
    // code 11.
    timeoutHandler.postDelayed(timeoutTask, timeout);
    new SplashAdLoader().requestAd(adSlot, 100, this);
  }

  @Override
  public void onAdLoaded(@NonNull AdSlotGroup adSlotGroup) {
    List<AdItem> dataList = adSlotGroup.getAds();
    // A null or empty list gives no callback here; the timeout then reports failure.
    if (dataList == null || dataList.isEmpty()) {
      return;
    }
    final InteractiveNativeAd nativeAd = new InteractiveNativeAd(context, adSlot, dataList.get(0));
    InteractiveNativeAd.RenderListener renderListener = new InteractiveNativeAd.RenderListener() {
      @Override
      public void onRenderSuccess() {
        // Success wins only if no failure or timeout has claimed the gate first.
        if (requestStarted.compareAndSet(false, true)) {
          List<IQyNativeAd> loadedAds = new ArrayList<>();
          loadedAds.add(nativeAd);
          if (SplashNativeAdLoader.this.listener != null) {
            handler.post(new NativeAdLoadTask(SplashNativeAdLoader.this, loadedAds));
          }
        }
      }

      @Override
      public void onRenderError(String msg) {
        onAdFailed(9, msg);
      }
    };
    nativeAd.render(renderListener);
  }

  @Override
  public void onAdFailed(int errorCode, @NonNull String errorMessage) {
    if (requestStarted.compareAndSet(false, true)) {
      if (listener != null) {
        handler.post(new NativeAdErrorTask(this, errorCode, errorMessage));
      }
      // Timeout failures (code 11) skip the pre-request. Other failures start a new pre-request
      // when the slot supports it.
      if (errorCode != 11 && adSlot.isSupportPreRequest()) {
        SplashAdLoader.preRequest(adSlot, 100);
      }
    }
  }
}
