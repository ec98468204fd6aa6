/*
 * Receives VisibilityTracker callbacks for one VideoAdView and posts the matching action to that
 * view's message queue. On visible it posts ResumeRunnable, which calls play. On invisible it
 * posts PauseRunnable, which calls the view's onVisible to pause.
 */
package com.norvabex.sspsdk.player2;

import com.norvabex.sspsdk.util.VisibilityTracker;

class PlaybackListener implements VisibilityTracker.VisibilityCallback {
    final VideoAdView videoAdView;

    PlaybackListener(VideoAdView videoAdView) {
        this.videoAdView = videoAdView;
    }

    @Override
    public void onVisible() {
        videoAdView.adData.getPosition();
        videoAdView.post(new ResumeRunnable(this));
    }

    @Override
    public void onInvisible() {
        videoAdView.adData.getPosition();
        videoAdView.post(new PauseRunnable(this));
    }
}
