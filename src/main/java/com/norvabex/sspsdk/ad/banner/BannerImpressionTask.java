/*
 * Runs once the two-second delay posted by BannerWindowListener after an impression has passed,
 * and calls showInteraction on the banner view if it still exists.
 */
package com.norvabex.sspsdk.ad.banner;

class BannerImpressionTask implements Runnable {
    final BannerWindowListener windowListener;

    BannerImpressionTask(BannerWindowListener windowListener) {
        this.windowListener = windowListener;
    }

    @Override
    public void run() {
        if (windowListener.adView.bannerView != null) {
            windowListener.adView.bannerView.showInteraction();
        }
    }
}
