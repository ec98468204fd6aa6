package com.norvabex.sspsdk.player2;

/**
 * The owner handle of a VideoPlayer. VideoPlayer casts it back to VideoAdView.PlayerListener.
 */
interface PlayerCallback {
}
