/*
 * Posted when the tracker reports the ad visible; on the UI thread it calls play, which resumes
 * the player or retries it after an error.
 */
package com.norvabex.sspsdk.player2;

class ResumeRunnable implements Runnable {
    final PlaybackListener playbackListener;

    ResumeRunnable(PlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }
    @Override
    public void run() {
        playbackListener.videoAdView.play();
    }
}
