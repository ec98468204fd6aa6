/*
 * Relays VisibilityView events to a BaseNativeAd. Only exposure has an effect: it sets value 1 in
 * interactionFlags and calls onRenderReady, while focus, shown and hidden events are ignored.
 */
package com.norvabex.sspsdk.nativead.interaction;

import com.norvabex.sspsdk.feedback2.ExposureParams;
import com.norvabex.sspsdk.feedback2.VisibilityView;

/**
 * 监听曝光状态
 */
class ContainerViewListener implements VisibilityView.VisibilityListener {
    final BaseNativeAd baseAd;

    ContainerViewListener(BaseNativeAd baseAd) {
        this.baseAd = baseAd;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onExposed(ExposureParams params) {
        baseAd.interactionFlags |= 1;
        baseAd.onRenderReady();
    }
}
