/*
 * Defers delivery of a loaded banner to the wrapped listener; the wrapper posts it so the callback
 * happens when the scheduler runs it.
 */
package com.norvabex.sspsdk.ad;

import com.norvabex.sspsdk.IQyBanner;

class BannerLoadTask implements Runnable {
    final BannerListenerWrapper wrapper;
    final IQyBanner banner;

    BannerLoadTask(BannerListenerWrapper wrapper, IQyBanner banner) {
        this.wrapper = wrapper;
        this.banner = banner;
    }

    @Override
    public void run() {
        wrapper.listener.onBannerAdLoad(banner);
    }
}
