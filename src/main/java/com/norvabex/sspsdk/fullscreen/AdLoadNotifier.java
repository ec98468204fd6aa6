/*
 * Runnable that, when run, passes a loaded full-screen ad to the listener held by the given load
 * callback.
 */
package com.norvabex.sspsdk.fullscreen;

import com.norvabex.sspsdk.IQyFullScreenAd;

class AdLoadNotifier implements Runnable {
    final IQyFullScreenAd ad;
    final FullScreenAdManager.AdLoadCallback callback;


    AdLoadNotifier(FullScreenAdManager.AdLoadCallback callback, IQyFullScreenAd ad) {
        this.callback = callback;
        this.ad = ad;
    }

    @Override
    public void run() {
        callback.listener.onFullScreenAdLoad(ad);
    }

}
