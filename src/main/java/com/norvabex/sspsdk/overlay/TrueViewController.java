package com.norvabex.sspsdk.overlay;

/**
 * Countdown listener of a true view card; the close span reaches the card through it.
 */
class TrueViewController implements CountdownTextView.CountdownListener {
    final TrueViewCard host;

    TrueViewController(TrueViewCard host) {
        this.host = host;
    }
}
