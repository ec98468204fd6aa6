/*
 * Resumes or replays the banner on reconnect when isAdPlaying allows, and pauses it with progress
 * saved on disconnect.
 */
package com.norvabex.sspsdk.player;

class NetworkPlayListener implements VolumeConnectivityMonitor.ConnectivityListener {

    final BannerVideoView banner;

    NetworkPlayListener(BannerVideoView banner) {
        this.banner = banner;
    }

    @Override
    public void onNetworkChanged(boolean connected) {
        if (connected) {
            banner.handleAutoPlay(banner.isAdPlaying());
        } else {
            banner.pause();
        }
    }
}
