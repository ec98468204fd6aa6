package com.norvabex.sspsdk.splash;

class TimeoutRunnable implements Runnable {
    final SplashAdManager owner;

    TimeoutRunnable(SplashAdManager manager) {
        this.owner = manager;
    }

    @Override
    public void run() {
        // Does nothing when load never set a listener, or when another outcome already won.
        if (owner.splashListener == null) {
            return;
        }
        // May already loaded before timeout
        if (owner.loaded.compareAndSet(false, true)) {
            owner.handler.post(new TimeoutCallback(this));
        }
    }
}
