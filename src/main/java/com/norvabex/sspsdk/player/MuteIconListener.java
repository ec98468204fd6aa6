/*
 * Copies monitor volume changes into the banner: a volume of exactly zero counts as muted, both
 * player channels get the new level, and the icon follows.
 */
package com.norvabex.sspsdk.player;

import com.norvabex.sspsdk.R;

class MuteIconListener implements VolumeConnectivityMonitor.VolumeListener {

    final BannerVideoView banner;

    MuteIconListener(BannerVideoView banner) {
        this.banner = banner;
    }

    @Override
    public void onVolumeChanged(float volume) {
        banner.muted = volume == 0.0f;
        ((TextureVideoPlayer) banner.player).setVolume(volume, volume);
        banner.volumeButton.setImageResource(banner.muted ? R.drawable.qy_ic_player_mute : R.drawable.qy_ic_player_unmute);
    }
}
