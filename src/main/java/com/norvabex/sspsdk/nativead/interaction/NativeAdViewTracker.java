package com.norvabex.sspsdk.nativead.interaction;

import android.media.MediaPlayer;

/**
 * 媒体实例的准备完成通知：视频可播放时视为渲染成功
 */
class NativeAdViewTracker implements MediaPlayer.OnPreparedListener {

  final InteractiveNativeAd.RenderListener renderListener;

  NativeAdViewTracker(InteractiveNativeAd renderAd, InteractiveNativeAd.RenderListener renderListener) {
    this.renderListener = renderListener;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    renderListener.onRenderSuccess();
  }
}
