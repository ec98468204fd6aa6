package com.norvabex.sspsdk.player;

/**
 * The receiver of an AsyncMediaPlayer's media events. AsyncMediaPlayer casts it back to
 * {@link PlayerHolder}.
 */
interface PlayerEvents {
}
