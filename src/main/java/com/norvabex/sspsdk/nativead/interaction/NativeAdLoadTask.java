/*
 * Delivers the loaded native ads to the loader's listener when run; the loader posts it on its
 * main-thread handler.
 */
package com.norvabex.sspsdk.nativead.interaction;

import java.util.List;

class NativeAdLoadTask implements Runnable {

    final NativeAdLoaderBase loader;
    final List ads;

    NativeAdLoadTask(NativeAdLoaderBase loader, List ads) {
        this.loader = loader;
        this.ads = ads;
    }

    @Override
    public void run() {
        try {
            loader.listener.onNativeAdLoad(ads);
        } catch (Throwable t) {
            // Exceptions thrown by the listener are ignored.
        }
    }
}
