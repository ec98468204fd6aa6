package com.norvabex.sspsdk.player;

/**
 * Receives the media player's events for a TextureVideoPlayer.
 */
class PlayerHolder implements PlayerEvents {

    /**
     * The player these events belong to. It is fixed for the holder's lifetime.
     */
    final TextureVideoPlayer video;

    PlayerHolder(TextureVideoPlayer player) {
        this.video = player;
    }

}
