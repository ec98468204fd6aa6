/*
 * startVolumeListening schedules this task about once a second on a background executor. Each run
 * uses post to move to the view's UI thread and calls reportProgress there.
 */
package com.norvabex.sspsdk.player2;

import java.util.TimerTask;

class ProgressTimerTask extends TimerTask {
    final VideoAdView videoView;

    ProgressTimerTask(VideoAdView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void run() {
        videoView.post(new Runnable() {
            @Override
            public void run() {
                VideoAdView.reportProgress(videoView);
            }
        });
    }
}
