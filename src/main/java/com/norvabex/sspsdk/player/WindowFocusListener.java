package com.norvabex.sspsdk.player;

import android.view.View;
import android.view.ViewTreeObserver;

class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {

    final BannerVideoView banner;

    WindowFocusListener(BannerVideoView banner) {
        this.banner = banner;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Regaining focus with a visible window replays a completed session or a finished guide.
        // Otherwise it only restarts the visibility timer, which decides playback. Any other
        // change pauses and stops the timer.
        if (hasWindowFocus && banner.getWindowVisibility() == View.VISIBLE) {
            if (banner.session.isCompleted() || ((TextureVideoPlayer) banner.player).isGuideFinished()) {
                banner.replay();
            } else {
                banner.startTimer();
            }
        } else {
            banner.pause();
            banner.stopTimer();
        }
    }
}
