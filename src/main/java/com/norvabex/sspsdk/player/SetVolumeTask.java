/*
 * Sets the owner's player volume on the work handler, where AsyncMediaPlayer.setVolume posts it.
 * Zero mutes both channels, and any other value, such as 0.3, becomes 1. A failure is logged and
 * reported through the owner's onError with what -1.
 */
package com.norvabex.sspsdk.player;

import com.norvabex.sspsdk.util.Logger;

class SetVolumeTask implements Runnable {

    private static final String TAG = "ssp_media";
    final float volume;
    final AsyncMediaPlayer owner;

    SetVolumeTask(AsyncMediaPlayer owner, float volume) {
        this.owner = owner;
        this.volume = volume;
    }

    @Override
    public void run() {
        try {
            final float left = this.volume == 0f ? 0f : 1f;
            final float right = this.volume == 0f ? 0f : 1f;
            owner.mediaPlayer.setVolume(left, right);
        } catch (Exception e) {
            Logger.logError(TAG, owner.sessionId + ", start: " , e);
            owner.onError(owner.mediaPlayer, -1, 0);
        }
    }
}
