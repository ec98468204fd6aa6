package com.norvabex.sspsdk.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.norvabex.sspsdk.network.DeviceInfo;

import java.lang.ref.WeakReference;

/**
 * Monitoring of volume changing and network connectivity changing.
 */
public class VolumeConnectivityMonitor {

    private Context context;
    private static AudioManager audioManager;

    private boolean registered = false;
    private VolumeListener volumeListener;
    private ConnectivityListener connectivityListener;

    private EventReceiver receiver;

    /**
     * Volume changed callback.
     */
    public interface VolumeListener {

        /**
         * Callback when volume changed.
         *
         * @param currVolume Current volume.
         */
        void onVolumeChanged(float currVolume);
    }

    /**
     * Network changing callback.
     */
    public interface ConnectivityListener {

        /**
         * Callback when network changed.
         *
         * @param isWifiConnected Whether connection is WiFi.
         */
        void onNetworkChanged(boolean isWifiConnected);
    }

    /**
     * public constructor of VolumeConnectivityMonitor.
     *
     * @param fromContext Any context; its application context is kept.
     */
    public VolumeConnectivityMonitor(Context fromContext) {
        // Only the application context is kept, so the registered receiver never holds on to an
        // Activity.
        context = fromContext.getApplicationContext();
        audioManager = (AudioManager) fromContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }


    /**
     * Get current volume.
     *
     * @return Current volume or -1 if unavailable.
     */
    public float getVolume() {
        // Returns the STREAM_MUSIC volume index as a float, or -1 when no AudioManager was
        // obtained.
        return audioManager != null ? audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) : -1;
    }

    /**
     * Get current volume listener.
     *
     * @return Volume listener.
     */
    public VolumeListener getVolumeListener() {
        return volumeListener;
    }

    /**
     * Get current connectivity listener.
     *
     * @return Connectivity listener.
     */
    public ConnectivityListener getConnectivityListener() {
        return connectivityListener;
    }

    /**
     * Set up volume listener.
     *
     * @param listener Volume listener.
     */
    public void setVolumeListener(VolumeListener listener) {
        volumeListener = listener;
    }

    /**
     * Set up connectivity listener.
     *
     * @param listener Connectivity listener.
     */
    public void setConnectivityListener(ConnectivityListener listener) {
        connectivityListener = listener;
    }


    /**
     * Start monitor.
     * You may call unregister() to stop monitor later.
     */
    public void register() {
        // The flag makes repeated register() calls do nothing until unregister() succeeds.
        if (!registered) {
            receiver = new EventReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            // The filter only gets actions for the listeners set at this moment. A listener set
            // after register() receives nothing until the next unregister()/register() cycle.
            if (volumeListener != null) {
                intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            }
            if (connectivityListener != null) {
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            }

            // The actions are system broadcasts, so the receiver is registered as exported.
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(receiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(receiver, intentFilter);
                }
            } catch (Exception ignore) {
            }
            registered = true;
        }
    }

    /**
     * Stop the monitor started by register().
     */
    public void unregister() {
        if (registered) {
            try {
                // Both listeners are cleared only after the receiver is removed, so they must be
                // set again before the next register() to get any events.
                context.unregisterReceiver(receiver);
                volumeListener = null;
                connectivityListener = null;
                registered = false;
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Event receiver.
     */
    private static class EventReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so the system-held receiver does not keep the monitor alive. Events
         * arriving after the monitor is collected are dropped.
         */
        private WeakReference<VolumeConnectivityMonitor> listenerRef;

        public EventReceiver(VolumeConnectivityMonitor callback) {
            listenerRef = new WeakReference<>(callback);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action picks the listener. Each callback is read at delivery time, so one
            // cleared since register() is skipped.
            if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
                VolumeConnectivityMonitor listener = listenerRef.get();
                if (listener != null) {
                    VolumeListener callback = listener.getVolumeListener();
                    if (callback != null) {
                        callback.onVolumeChanged(listener.getVolume());
                    }
                }

            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                VolumeConnectivityMonitor listener = listenerRef.get();
                if (listener != null) {
                    ConnectivityListener callback = listener.getConnectivityListener();
                    if (callback != null) {
                        // Wi-Fi state is queried from DeviceInfo when the broadcast arrives, not
                        // read from the intent.
                        callback.onNetworkChanged(DeviceInfo.isNetworkWifi());
                    }
                }
            }
        }
    }
}
