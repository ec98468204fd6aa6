/*
 * Holds process-wide SDK state in static fields: the app id, debug flag and customization object
 * captured by init, plus a qyid cached in memory and in preferences. init must run before the
 * getters mean anything; until then appId is null, so isQcApp returns false and the debug flag
 * keeps its default of true. Oaid and location come from the customization object and fall back to
 * null or the empty string when it or its location is absent.
 */
package com.norvabex.sspsdk.ad;

import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.Log;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.QyLocation;
import com.norvabex.sspsdk.QySdkConfig;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SdkGlobals {
    public static QyCustomMade customMade;
    public static boolean isSdkEnabled = true;
    public static boolean isVideoAutoPlay = true;
    public static boolean useHttps = true;

    private static boolean debugMode = true;
    private static String appId;
    private static String qyid;
    private static final Map<String, Object> extras = new HashMap<>();

    public static void init(QySdkConfig config) {
        SdkGlobals.appId = config.getAppId();

        config.getAppName();
        SdkGlobals.debugMode = config.isDebug();

        customMade = config.getQyCustomMade();
        Logger.setLevel(SdkGlobals.debugMode ? 0 : 3);
        Log.e("ssp_sdk", "Version: 1.16.001, Version Code: 2025052314");
    }

    @Nullable
    public static String getOaid() {
        return customMade != null ? customMade.getOaid() : null;
    }

    public static String getLatitude() {
        QyLocation location = customMade != null ? customMade.getQyLocation() : null;
        // The latitude becomes a string by concatenation. With no customization object or no
        // location, the empty string is returned rather than null; the longitude getter follows
        // the same rule.
        return location != null ? "" + location.mLatitude : "";
    }

    public static String getLongitude() {
        QyLocation location = customMade != null ? customMade.getQyLocation() : null;
        return location != null ? "" + location.mLongitude : "";
    }

    public static void setQyid(String newQyid) {
        // Null, empty or unchanged ids return early, so preferences and device info are written
        // only when the value actually changes.
        if (AppUtils.isNullOrEmpty(newQyid) || newQyid.equals(qyid)) {
            return;
        }

        qyid = newQyid;
        AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dqyid", newQyid);
        // For qc apps the device info is not updated here; getQyid reads their id from the
        // customization object when one exists.
        if (!isQcApp()) {
            DeviceInfo.getInstance().setSdkUniqueId(newQyid);
        }
        return;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getQyid() {
        // A qc app with a customization object bypasses the cache entirely, so an id passed to
        // setQyid is not what it gets back.
        if (isQcApp() && customMade != null) {
            return customMade.getQyid();
        }

        // get from cache
        if (qyid == null) {
            // Loaded lazily from preferences. While the field stays null, every call reads
            // preferences again.
            qyid = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dqyid");
        }

        return qyid;
    }

    public static boolean isQcApp() {
        // An app counts as qc when its id starts with the "qc_" prefix; a null or empty id never
        // does.
        return !TextUtils.isEmpty(appId) && appId.startsWith("qc_");
    }

    public static boolean isDebug() {
        return debugMode;
    }

    @Nullable
    public static Object getExtra(String s) {
        return extras.get(s);
    }
}
