/*
 * Registers broadcast receivers on the application context, at most one per action, and forwards
 * volume changes as the current music stream volume and connectivity changes as whether the
 * network is Wi-Fi, both to a single listener. Receivers reach the monitor only through a weak
 * reference, and once it is collected or has no listener they drop events. registerReceiver and
 * unregisterReceiver must be paired per action, as the map is the only record of what is
 * registered.
 */
package com.norvabex.sspsdk.player2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.AppContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * event monitor for system events
 *
 */
class SystemEventMonitor {
    /**
     * Static, so it is shared by all monitors and replaced on each construction.
     */
    private static AudioManager audioManager;
    /**
     * Keyed by action string; guarded by synchronizing on this monitor.
     */
    private final Map<String, BroadcastReceiver> receivers = new HashMap<>();

    private static class EventReceiver extends BroadcastReceiver {
        /**
         * The weak reference lets the monitor be collected even while this receiver stays
         * registered with the context.
         */
        private final WeakReference<SystemEventMonitor> ownerRef;

        public EventReceiver(SystemEventMonitor owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SystemEventMonitor owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            Listener listener = owner.getListener();
            if (listener == null) {
                return;
            }

            Object res = null;
            String action = intent.getAction();
            // Only volume and connectivity actions produce a value; any other action returns
            // without calling the listener.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                res = owner.getVolume();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                res = DeviceInfo.isNetworkWifi();
            } else {
                return;
            }
            listener.onSystemEvent(action, res);
        }
    }

    public SystemEventMonitor() {
        audioManager = ((AudioManager) AppContext.getAppContext().getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Get current media volume.
     *
     */
    public float getVolume() {
        // Returns the music stream's volume index as a float, or -1 when no AudioManager was
        // obtained.
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1.0f;
    }

    private Listener listener;

    public Listener getListener() {
        return listener;
    }

    /**
     * Set the event listener.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * event listener for system events
     *
     */
    public interface Listener {
        void onSystemEvent(String action, Object value);
    }

    /**
     * Register the broadcast receiver for this action.
     *
     */
    public void registerReceiver(final String action) {
        // The current Wi-Fi state is pushed at once, outside the lock, even when a receiver for
        // this action already exists, so callers get a starting value.
        if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) && listener != null) {
            Boolean isWifi = DeviceInfo.isNetworkWifi();
            listener.onSystemEvent(action, isWifi);
        }

        synchronized (this) {
            BroadcastReceiver receiver = receivers.get(action);
            // An existing receiver for the action means nothing is registered again.
            if (receiver == null) {
                receiver = new EventReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                try {
                    // On API 33 and later the overload with an exported flag is used so that
                    // broadcasts from outside the app can be delivered.
                    if (Build.VERSION.SDK_INT >= 33) {
                        AppContext.getAppContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
                    } else {
                        AppContext.getAppContext().registerReceiver(receiver, intentFilter);
                    }
                    // The receiver is recorded only after registration succeeded; a failure is
                    // swallowed and leaves no entry, so a later call tries again.
                    receivers.put(action, receiver);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Remove the broadcast receiver for this action.
     *
     */
    public synchronized void unregisterReceiver(String action) {
        final BroadcastReceiver receiver = receivers.get(action);
        if (receiver != null) {
            try {
                AppContext.getAppContext().unregisterReceiver(receiver);
                // If unregistering throws, the entry stays in the map and a later call will try
                // again.
                receivers.remove(action);
            } catch (Exception ignored) {
            }
        }
    }
}
