/*
 * Sits between the banner request pipeline and the caller's listener. Each error or loaded banner
 * becomes a task posted to the shared scheduler, so the caller's callbacks run when and where the
 * scheduler runs them, not on the reporting thread.
 */
package com.norvabex.sspsdk.ad;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.thread.ThreadPools;

/**
 * a wrapper to handle {@link BannerAdListener} and notify executor to do the callback.
 */
class BannerListenerWrapper implements IQYNative.BannerAdListener {
    final IQYNative.BannerAdListener listener;

    BannerListenerWrapper(NativeAdLoader loader, IQYNative.BannerAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void onError(int code, String message) {
        ThreadPools.scheduler().post(new BannerErrorTask(this, code, message));
    }

    @Override
    public void onBannerAdLoad(IQyBanner banner) {
        ThreadPools.scheduler().post(new BannerLoadTask(this, banner));
    }
}
