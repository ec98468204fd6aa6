package com.norvabex.sspsdk.splash;

import android.media.MediaPlayer;

/**
 * Video prepared callback: scales the video to cover the view and reports the splash ready.
 */
class VideoCompletionListener implements MediaPlayer.OnPreparedListener {
    final SplashAdView owner;

    VideoCompletionListener(SplashAdView owner) {
        this.owner = owner;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        SplashAdView.scaleMediaView(owner, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        SplashAdView.notifyTime(owner, 1);
    }
}
