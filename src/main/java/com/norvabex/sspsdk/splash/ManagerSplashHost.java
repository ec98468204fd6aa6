package com.norvabex.sspsdk.splash;

/**
 * Links a splash back to the manager that started it, so its ready state reaches that manager.
 */
final class ManagerSplashHost implements SplashAdImpl.SplashHost {
    final SplashAdManager manager;

    ManagerSplashHost(SplashAdManager manager) {
        this.manager = manager;
    }
}
