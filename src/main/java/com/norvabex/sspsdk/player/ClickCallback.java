package com.norvabex.sspsdk.player;

import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.feedback2.ClickBean;

/**
 * Hands a click on the completion overlay to the banner that owns the player view.
 */
class ClickCallback implements Callback<ClickBean> {

    final BannerVideoView view;

    ClickCallback(BannerVideoView view) {
        this.view = view;
    }

    @Override
    public void onResult(ClickBean bean) {
        if (view.callback != null) {
            ((com.norvabex.sspsdk.ad.banner.BannerVideoView) view.callback).bindTracker(bean);
        }
    }
}
