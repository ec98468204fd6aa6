/*
 * Runnable that, when run, hands the callback's own ad to that callback's listener, reading both
 * fields only at run time.
 */
package com.norvabex.sspsdk.fullscreen;

/**
 * 广告加载完成回调
 */
class AdLoadNotifierTask implements Runnable {
    final FullScreenAdManager.AdReadyCallback callback;

    AdLoadNotifierTask(FullScreenAdManager.AdReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.onFullScreenAdLoad(callback.ad);
    }
}
