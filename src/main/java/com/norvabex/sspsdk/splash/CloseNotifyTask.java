package com.norvabex.sspsdk.splash;

/**
 * Tells the host that the user skipped the splash.
 */
final class CloseNotifyTask implements Runnable {
    final SplashAdImpl splash;

    CloseNotifyTask(SplashAdImpl splash) {
        this.splash = splash;
    }

    @Override
    public void run() {
        if (splash.interactionListener != null) {
            splash.interactionListener.onAdSkip();
        }
    }
}
