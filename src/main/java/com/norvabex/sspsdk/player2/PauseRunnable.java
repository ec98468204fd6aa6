/*
 * Posted to the view's queue when the ad goes off screen; on the UI thread it calls onVisible,
 * which pauses playback.
 */
package com.norvabex.sspsdk.player2;

class PauseRunnable implements Runnable {
    final PlaybackListener playbackListener;

    PauseRunnable(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }
    @Override
    public void run() {
        playbackListener.videoAdView.onVisible();
    }
}
