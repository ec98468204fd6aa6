/*
 * Handles a splash video playback error. It removes the stored cache entry and deletes the file,
 * then reports state 0 to the host through SplashAdView.notifyTime.
 */
package com.norvabex.sspsdk.splash;

import android.media.MediaPlayer;

import com.norvabex.sspsdk.media.cache.FileUtils;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;

import java.io.File;

/**
 * Video error callback.
 */
class VideoErrorListener implements MediaPlayer.OnErrorListener {
    final String videoPath;
    final String cachePath;
    final SplashAdView owner;

    VideoErrorListener(SplashAdView owner, String videoPath, String cachePath) {
        this.owner = owner;
        this.videoPath = videoPath;
        this.cachePath = cachePath;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
        File originFile = new File(videoPath);
        MediaCacheManager.getInstance().removeFile(originFile, cachePath);

        FileUtils.deleteRecursively(originFile);
        SplashAdView.notifyTime(owner, 0);
        // Returning false tells MediaPlayer the error was not handled, so its completion listener,
        // if one is set, is called next.
        return false;
    }
}
