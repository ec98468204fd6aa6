package com.norvabex.sspsdk.splash;

import com.norvabex.sspsdk.util.Logger;

class SplashLoadSuccessTask implements Runnable {
    final SplashAdImpl splashView;
    final SplashAdManager manager;

    SplashLoadSuccessTask(SplashAdManager manager, SplashAdImpl data) {
        this.manager = manager;
        this.splashView = data;
    }

    @Override
    public void run() {
        try {
            // Runs on the main looper; an exception thrown by the host callback is logged and
            // swallowed.
            manager.splashListener.onSplashAdLoad(splashView);
        } catch (Exception e) {
            Logger.logError("ssp_splash_manager", "splash callbackSuccess: ", e);
        }
    }
}
