/*
 * Turns an image-load result into a render outcome: code 1 reports success, and any other code
 * reports an image HTTP error to the RenderListener.
 */
package com.norvabex.sspsdk.nativead.interaction;

import com.norvabex.sspsdk.feedback2.Callback;

/**
 * 图片加载回调
 */
class ImageLoadListener implements Callback<Integer> {

  final InteractiveNativeAd.RenderListener renderListener;

  ImageLoadListener(InteractiveNativeAd renderAd, InteractiveNativeAd.RenderListener loadListener) {
    this.renderListener = loadListener;
  }

  @Override
  public void onResult(Integer result) {
    int imgCode = (int) result;
    if (imgCode == 1) {
      renderListener.onRenderSuccess();
    } else {
      renderListener.onRenderError("image http err.");
    }
  }
}
