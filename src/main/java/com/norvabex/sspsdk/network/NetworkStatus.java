/*
 * Keeps a process-wide network type code, a string such as "1" for Wi-Fi or a code for the mobile
 * subtype, read from ConnectivityManager and TelephonyManager. The first getNetworkTypeCode call
 * reads the network and registers a connectivity receiver once. After that the receiver recomputes
 * the code on each connectivity broadcast, so callers read a cached value. Each Wi-Fi reading also
 * clears the SSID cached by DeviceInfo.
 */
package com.norvabex.sspsdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @hidden
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class NetworkStatus {
    /**
     * Ignores null intents and other actions; a connectivity change recomputes the code on the
     * thread that delivers the broadcast.
     */
    public static BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                refreshNetworkType();
            }
        }
    };

    /**
     * "-100" means the network has never been read; every return path of refreshNetworkType
     * replaces it.
     */
    private static String networkTypeCode = "-100";
    /**
     * Makes sure only one caller, across threads, attempts registration; a failed registration is
     * not retried because the flag stays set.
     */
    private static final AtomicBoolean receiverRegistered = new AtomicBoolean(false);

    public static String getNetworkTypeCode() {
        if (TextUtils.equals(networkTypeCode, "-100")) {
            refreshNetworkType();
        }

        if (!receiverRegistered.getAndSet(true)) {
            try {
                Context context = AppContext.getAppContext();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // From API 33 the overload that takes an export flag is used; older releases use
                // the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(connectivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(connectivityReceiver, intentFilter);
                }
            } catch (Exception e) {
                Logger.logError("ssp_sdk", "NetworkStatus registerNetworkCallback:", e);
            }
        }
        return networkTypeCode;
    }

    private static void refreshNetworkType() {
        // Starts from "0", the code kept when there is no ConnectivityManager, no active network,
        // or an unrecognized type.
        String typeCode = "0";
        Context context = AppContext.getAppContext();
        try {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr == null) {
                networkTypeCode = typeCode;
                return;
            }

            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                networkTypeCode = typeCode;
                return;
            }

            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    typeCode = "1";
                    // A new Wi-Fi connection may have a different SSID, so the cached one is
                    // dropped.
                    DeviceInfo.getInstance().clearWifiSsid();
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // "14" is also the fallback when TelephonyManager is missing or the subtype is
                    // not in the table below, so an unknown subtype reports the same code as LTE.
                    typeCode = "14";

                    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telManager == null) {
                        break;
                    }

                    // Maps each radio subtype to its code, e.g. HSPAP gives "12"; IWLAN and NR
                    // share "20".
                    switch (telManager.getNetworkType()) {
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            typeCode = "2";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                            typeCode = "3";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                            typeCode = "4";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                            typeCode = "8";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            typeCode = "9";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            typeCode = "10";
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            typeCode = "11";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                            typeCode = "5";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            typeCode = "6";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                            typeCode = "7";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            typeCode = "16";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            typeCode = "13";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            typeCode = "14";
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            typeCode = "15";
                            break;
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            typeCode = "12";
                            break;
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            typeCode = "17";
                            break;
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            typeCode = "18";
                            break;
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case TelephonyManager.NETWORK_TYPE_NR:
                            typeCode = "20";
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    // Bluetooth gives "25" and VPN gives "26"; any other type keeps "0".
                    if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                        typeCode = "25";
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                        typeCode = "26";
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "get APN Type error. ", e);
        }

        // Assigned after the catch so that a read that fails partway still replaces the cached
        // code: if getNetworkType throws, the mobile default "14" is kept.
        networkTypeCode = typeCode;
    }
}
