package com.norvabex.sspsdk.splash;

import com.norvabex.sspsdk.feedback2.ExposureParams;
import com.norvabex.sspsdk.feedback2.VisibilityView;
import com.norvabex.sspsdk.adrequest.SplashAdLoader;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.HashMap;
import java.util.Map;

class SplashViewStateListener implements VisibilityView.VisibilityListener {
    final SplashAdImpl splashImpl;

    SplashViewStateListener(SplashAdImpl impl) {
        this.splashImpl = impl;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus while running pauses the countdown (state 1 to 0), and regaining focus
        // resumes from the remaining time. A finished splash (-1) is never restarted here.
        if (hasFocus) {
            int oldState = splashImpl.state.get();
            if (splashImpl.state.get() == 0) {
                splashImpl.state.set(1);
                // restart timer
                int newState = splashImpl.state.get();
                // post timer to run
                splashImpl.countdownHandler.sendEmptyMessage(1);
            }
        } else {
            int oldState = splashImpl.state.get();
            if (splashImpl.state.get() == 1) {
                splashImpl.state.set(0);
                int newState = splashImpl.state.get();
                splashImpl.countdownHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onShown() {
        // not in use currently.
    }

    @Override
    public void onHidden() {
        // Stops ticking and clears the container, including the monitor view.
        splashImpl.countdownHandler.removeCallbacksAndMessages(null);
        splashImpl.splashContainer.removeAllViews();
    }

    @Override
    public void onExposed(ExposureParams params) {
        // started lets ticks consume time. The timer also starts here if focus has not already
        // started it.
        splashImpl.started.set(true);

        if (splashImpl.state.get() == 0) {
            splashImpl.state.set(1);
            // post timer to run
            splashImpl.countdownHandler.sendEmptyMessage(1);
        }

        Map<AdDataKey, Object> params1 = new HashMap<>(1);
        params1.put(AdDataKey.KEY_VIEW_COORDINATE, params.getTag());
        params1.put(AdDataKey.KEY_AD_VIEW_RECT, params.getSize());
        params1.put(AdDataKey.KEY_TOKEN_VIEW_COORDINATE, CommonUtils.describeViewRect(splashImpl.splashContainer));
        // Time elapsed since the view was judged exposed.
        params1.put(AdDataKey.KEY_IMPRESSION_INTERVAL_TIME, System.currentTimeMillis() - params.getExposedTime());
        // create the impression event and send directly
        AdEventDispatcher.getInstance().trackAdEvent(splashImpl.adData,
                AdEvent.AD_EVENT_IMPRESSION, params1);
        // persist the order item id of the shown ad
        AppPrefs.getInstance(AppContext.getAppContext())
                .putSpaString("csalio", String.valueOf(splashImpl.adData.getOrderItemId()));

        // Notify host that splash is become visible
        if (splashImpl.interactionListener != null) {
            splashImpl.interactionListener.onAdShow();
        }
        // See if need to get next ad data
        if (splashImpl.adSlot != null && splashImpl.adSlot.isSupportPreRequest()) {
            // Fetches data for the next splash once this one is shown.
            SplashAdLoader.preRequest(splashImpl.adSlot, 0);
        }
    }
}
