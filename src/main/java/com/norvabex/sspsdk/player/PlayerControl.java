package com.norvabex.sspsdk.player;

/**
 * The player handed to a render view through {@link BaseVideoView#setPlayer(PlayerControl)}.
 * Views cast it back to {@link TextureVideoPlayer}.
 */
public interface PlayerControl {
}
