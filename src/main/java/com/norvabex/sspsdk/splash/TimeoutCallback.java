package com.norvabex.sspsdk.splash;

class TimeoutCallback implements Runnable {
    final TimeoutRunnable runnable;

    TimeoutCallback(TimeoutRunnable owner) {
        this.runnable = owner;
    }

    @Override
    public void run() {
        // Runs on the main looper; the listener was checked non-null before this was posted.
        runnable.owner.splashListener.onTimeout();
    }
}
