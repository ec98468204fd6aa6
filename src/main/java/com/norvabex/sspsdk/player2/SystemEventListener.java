package com.norvabex.sspsdk.player2;

import android.net.ConnectivityManager;

/**
 * Applies connectivity and volume broadcasts to a VideoAdView with the WIFI play option.
 */
final class SystemEventListener implements SystemEventMonitor.Listener {

    final VideoAdView view;

    SystemEventListener(VideoAdView view) {
        this.view = view;
    }

    @Override
    public void onSystemEvent(String action, Object value) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // On Wi-Fi the view starts polling its visibility; off Wi-Fi it pauses and stops.
            boolean isWifi = Boolean.TRUE.equals(value);
            view.wifiConnected = isWifi;
            if (isWifi) {
                view.startPolling();
            } else {
                view.onVisible();
                VideoAdView.releasePollingLocked(view);
            }
        } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
            // A zero stream volume mutes.
            view.setMuted((Float) value == 0f);
        }
    }
}
