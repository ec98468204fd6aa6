package com.norvabex.sspsdk.splash;

/**
 * Callback of an interactive layer: its actions are dispatched as clicks of the splash view.
 */
final class ActionHolder implements BaseSplashLayout.SplashLayoutCallback {
    final SplashAdView adView;

    ActionHolder(SplashAdView adView) {
        this.adView = adView;
    }
}
