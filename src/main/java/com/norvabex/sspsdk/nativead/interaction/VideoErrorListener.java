/*
 * Handles a media player error during rendering by removing the cached video file from the cache
 * index and from disk. It then reports a render error that includes the what and extra codes.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.media.MediaPlayer;

import com.norvabex.sspsdk.media.cache.FileUtils;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;

import java.io.File;

/**
 * 媒体实例的错误事件通知
 */
class VideoErrorListener implements MediaPlayer.OnErrorListener {

  final String filePath;
  final String videoUrl;
  final InteractiveNativeAd.RenderListener loadCallback;

  VideoErrorListener(InteractiveNativeAd renderAd, String filePath, String videoUrl,
                     InteractiveNativeAd.RenderListener callback) {
    this.filePath = filePath;
    this.videoUrl = videoUrl;
    this.loadCallback = callback;
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    File videoCache = new File(filePath);
    MediaCacheManager.getInstance().removeFile(videoCache, videoUrl);
    // 媒体实例加载未成功，清除本地资源
    FileUtils.deleteRecursively(videoCache);

    loadCallback.onRenderError("video err:" + what + "," + extra);
    // Returning false tells MediaPlayer the error was not handled, so it then calls its completion
    // listener if one is set.
    return false;
  }
}
