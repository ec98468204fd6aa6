/*
 * Gathers device and app identifiers for the SDK and caches each one in a single shared instance.
 * Most identifier getters check an in-memory field, then an AppPrefs device string under a short
 * key, then a host-provided QyCustomMade value when the host forbids reading the real one, and
 * finally the platform API. The order of these checks varies per getter, and only non-empty
 * results are written back to AppPrefs. getDeviceId and getSdkUniqueId derive their values from
 * the IMEI, Android ID and MAC getters. Network-dependent values come from NetworkStatus, which
 * clears the cached SSID whenever it sees Wi-Fi, and detectHarmonyOs must run before its three
 * getters report anything but their initial values.
 */
package com.norvabex.sspsdk.network;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * @hidden
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DeviceInfo {

    /** SDK unique ID. */
    private String sdkUniqueId;

    /** Device ID. */
    private String deviceId;

    /** Device IMEI. */
    private String deviceImei;

    /** Device MAC. */
    private String macAddress;

    /** Device Android ID. */
    private String androidId = null;

    /** Device user agent. */
    private String userAgent = null;

    /** Screen size "width,height" */
    private String screenSize = null;

    /** Screen aspect type: 16 when height/width > 1.8, else 8. */
    private int screenAspectType = -1;

    /** user agent when use webview to access web. */
    private String defaultUserAgent = null;

    /** wifi ssid */
    private String wifiSsid = null;

    /** versionName of app. */
    private String appVersionName;

    /** low memory device，memory < 4GB. */
    private int lowMemoryFlag = -1;

    /** huawei harmony os. 2：normal device  5:harmony os */
    private String harmonyFlag = "2";

    /** app market version. */
    private String huaweiAppMarketVersion;
    /** versionCode of com.huawei.hwid. */
    private String huaweiHwidVersion;
    /** harmony os version. -1 default when not get value successfully.*/
    private String harmonyOsVersion = "-1";
    /** harmony pure mode, -1: default when not get value successfully. */
    private int harmonyPureMode = -1;

    /**
     * Process-wide singleton. Each identifier is cached in memory after its first non-empty read,
     * and most are also stored in AppPrefs so later processes reuse them.
     */
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    private DeviceInfo() { }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Type code "1" is what NetworkStatus assigns for a Wi-Fi connection; the first call may also
     * trigger the initial network read and the receiver registration.
     */
    public static boolean isNetworkWifi() {
        return TextUtils.equals(NetworkStatus.getNetworkTypeCode(), "1");
    }

    /**
     * Fills both screenSize and screenAspectType in one pass from the real display metrics, which
     * include system bar areas. Example: 1080x2340 gives "1080,2340", and 2340/1080 ≈ 2.17 > 1.8,
     * so the type is 16; 1080x1920 gives about 1.78, so the type is 8. A landscape reading has
     * height/width below 1, so it always yields 8.
     */
    private void updateScreenInfo() {
        Pair<Integer, Integer> size = null;
        WindowManager windowManager = (WindowManager) AppContext.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(dm);
            size = new Pair<>(dm.widthPixels, dm.heightPixels);
        } else {
            size = new Pair<>(0, 0);
        }
        // A missing window manager or a zero dimension stores an empty string; that value is
        // non-null, so getScreenSize never measures again.
        if (size.first != 0 && size.second != 0) {
            screenSize = size.first + "," + size.second;
            if (size.second.doubleValue() / size.first > 1.8) {
                screenAspectType = 16;
            } else {
                screenAspectType = 8;
            }
        } else {
            screenSize = "";
            screenAspectType = 8;
        }
    }

    /**
     * Lookup order is the cached field, AppPrefs key "dim", the host value when the host disallows
     * the phone IMEI, then TelephonyManager. Only non-empty results are stored, so an empty result
     * is looked up again on every call.
     */
    public @NonNull String getImei() {
        if (!AppUtils.isNullOrEmpty(deviceImei)) {
            return deviceImei;
        }
        deviceImei = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dim");
        if (!AppUtils.isNullOrEmpty(deviceImei)) {
            return deviceImei;
        }
        QyCustomMade customMade = SdkGlobals.customMade;
        // When the host forbids the phone IMEI, its supplied value is returned as given and the
        // platform is never queried.
        if (customMade != null && !customMade.isCanUsePhoneIMEI()) {
            deviceImei = SdkGlobals.customMade.getDevImei();
            if (!AppUtils.isNullOrEmpty(deviceImei)) {
                AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dim", deviceImei);
            }
            return deviceImei;
        }
        String imei = null;
        Context context = AppContext.getAppContext();
        try {
            // 0 is PackageManager.PERMISSION_GRANTED; without READ_PHONE_STATE imei stays null and
            // the result is empty.
            if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // From API 26 getImei is used, with getMeid as the fallback when no IMEI is
                    // reported; older releases use getDeviceId.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        imei = tm.getImei();
                        if (TextUtils.isEmpty(imei)) {
                            imei = tm.getMeid();
                        }
                    } else {
                        imei = tm.getDeviceId();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Null becomes an empty string, and any exception thrown above has already been swallowed
        // and treated as no IMEI.
        deviceImei = TextUtils.isEmpty(imei) ? "" : imei;
        if (!AppUtils.isNullOrEmpty(deviceImei)) {
            AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dim", deviceImei);
        }
        return deviceImei;
    }

    /**
     * Unlike getImei, the host override is checked before AppPrefs key "dma", so a forbidding
     * override wins even over a previously stored address.
     */
    public @NonNull String getMacAddress() {
        if (!AppUtils.isNullOrEmpty(macAddress)) {
            return macAddress;
        }
        QyCustomMade customMade = SdkGlobals.customMade;
        if (customMade != null && !customMade.isCanUsePhoneMacAddress()) {
            macAddress = SdkGlobals.customMade.getDevMac();
            // Null from the override becomes empty, so this path returns a non-null string.
            macAddress = macAddress != null ? macAddress : "";
            if (!AppUtils.isNullOrEmpty(macAddress)) {
                AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dma", macAddress);
            }
            return macAddress;
        }
        macAddress = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dma");
        if (!AppUtils.isNullOrEmpty(macAddress)) {
            return macAddress;
        }
        // DeviceMacUtil returns an empty string on failure; that value is not stored, so a later
        // call probes again.
        macAddress = DeviceMacUtil.getMacAddress(AppContext.getAppContext());
        if (!AppUtils.isNullOrEmpty(macAddress)) {
            AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dma", macAddress);
        }
        return macAddress;
    }

    /**
     * Here AppPrefs key "danid" is read before the host override, so a stored value takes priority
     * over the host's setting.
     */
    public @NonNull String getAndroidId() {
        if (!AppUtils.isNullOrEmpty(androidId)) {
            return androidId;
        }
        androidId = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("danid");
        if (!AppUtils.isNullOrEmpty(androidId)) {
            return androidId;
        }
        QyCustomMade customMade = SdkGlobals.customMade;
        if (customMade != null && !customMade.isCanUsePhoneAndroidId()) {
            androidId = SdkGlobals.customMade.getDevAndroidId();
            if (!AppUtils.isNullOrEmpty(androidId)) {
                AppPrefs.getInstance(AppContext.getAppContext()).putDevString("danid", androidId);
            }
            return androidId;
        }
        androidId = Settings.Secure.getString(AppContext.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings.Secure.getString can return null; that becomes empty and is not persisted.
        androidId = TextUtils.isEmpty(androidId) ? "" : androidId;
        if (!AppUtils.isNullOrEmpty(androidId)) {
            AppPrefs.getInstance(AppContext.getAppContext()).putDevString("danid", androidId);
        }
        return androidId;
    }

    /**
     * Picks the first non-empty value of IMEI and Android ID. Otherwise it hashes the MAC after
     * removing colons and lower-casing, e.g. "0A:1B:2C:3D:4E:5F" becomes "0a1b2c3d4e5f" before
     * md5Hex. Repeated getter calls in the expression return the cached field when it is
     * non-empty. The result is kept only in memory.
     */
    public @NonNull String getDeviceId() {
        if (!AppUtils.isNullOrEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = !AppUtils.isNullOrEmpty(getImei()) ? getImei()
                : (!AppUtils.isNullOrEmpty(getAndroidId()) ? getAndroidId()
                : CommonUtils.md5Hex(getMacAddress().replace(":", "").toLowerCase()));
        return deviceId;
    }

    /**
     * Prefers the value from SdkGlobals.getQyid; when that is empty, it falls back to md5Hex of
     * the Android ID with the fixed suffix appended. The value is not written to AppPrefs, so each
     * process computes it again.
     */
    public @NonNull String getSdkUniqueId() {
        if (!AppUtils.isNullOrEmpty(sdkUniqueId)) {
            return sdkUniqueId;
        }
        sdkUniqueId = SdkGlobals.getQyid();
        if (AppUtils.isNullOrEmpty(sdkUniqueId)) {
            sdkUniqueId = CommonUtils.md5Hex(getAndroidId() + "M_ssp_sdk");
        }
        return sdkUniqueId;
    }

    /**
     * Null or empty input is ignored, so this setter can replace the ID but cannot clear it.
     */
    public void setSdkUniqueId(String sdkUniqueId) {
        if (AppUtils.isNullOrEmpty(sdkUniqueId)) {
            return;
        }
        this.sdkUniqueId = sdkUniqueId;
    }

    public String getNetworkType() {
        return NetworkStatus.getNetworkTypeCode();
    }

    /**
     * Returns empty unless the current network code is "1". An empty cached string counts as
     * unset, so a failed read is retried on the next call; NetworkStatus also nulls the cache on
     * each Wi-Fi refresh.
     */
    public @NonNull String getWifiSsid() {
        if (!"1".equals(NetworkStatus.getNetworkTypeCode())) {
            return "";
        }
        if (!TextUtils.isEmpty(wifiSsid)) {
            return wifiSsid;
        }
        QyCustomMade customMade = SdkGlobals.customMade;
        // The host value is cached in memory but never persisted to AppPrefs.
        if (customMade != null && !customMade.isCanUsePhoneWifiSSID()) {
            wifiSsid = SdkGlobals.customMade.getWifiSSID();
            return TextUtils.isEmpty(wifiSsid) ? "" : wifiSsid;
        }
        try {
            WifiManager wm = (WifiManager) AppContext.getAppContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                wifiSsid = "";
                return wifiSsid;
            }
            WifiInfo wifiInfo = wm.getConnectionInfo();
            // getSSID wraps a UTF-8 name in double quotes, which are stripped here; a null
            // WifiInfo or SSID throws and is caught below as an empty result.
            String ssid = wifiInfo.getSSID().replace("\"", "");
            // This is the placeholder the platform returns when the SSID cannot be read, and it is
            // treated as no SSID.
            if ("<unknown ssid>".equals(ssid)) {
                ssid = "";
            }
            wifiSsid = ssid;
        } catch (Exception e) {
            wifiSsid = "";
        }
        return wifiSsid;
    }
    /**
     * NetworkStatus calls this when it sees a Wi-Fi connection, so the next getWifiSsid reads the
     * possibly different network.
     */
    public void clearWifiSsid() {
        this.wifiSsid = null;
    }

    /**
     * Only a cached flag of 1 returns early; a flag of 0 or -1 reads memory again.
     */
    public boolean isLowMemoryDevice() {
        if (this.lowMemoryFlag > 0) {
            return this.lowMemoryFlag == 1;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) AppContext.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        long totalMemoryGb;
        if (am == null) {
            totalMemoryGb = -1;
        } else {
            am.getMemoryInfo(mi);
            // Integer division truncates to whole GiB: 3.8 GiB becomes 3 and counts as low, while
            // 4.0 GiB becomes 4 and does not. A missing ActivityManager gives -1, which also
            // counts as low.
            totalMemoryGb = mi.totalMem / (1024 * 1024 * 1024);
        }
        this.lowMemoryFlag = totalMemoryGb < 4 ? 1 : 0;
        return this.lowMemoryFlag == 1;
    }

    /** refresh user agent. */
    public void updateDefaultUserAgentInBackground() {
        // Reads the WebView user agent on a pool thread and stores it in memory and in AppPrefs
        // key "dsua", only when non-empty; callers see it through getDefaultUserAgent.
        ThreadPools.networkPool().execute(new Runnable() {
            @Override
            public void run() {
                String defaultUserAgent = null;
                try {
                    // with a cached agent, skip the refresh on this Huawei WebView version
                    if (!TextUtils.isEmpty(getDefaultUserAgent())) {
                        String HUAWEI_WEBVIEW_PACKAGE = "com.huawei.webview";
                        String HUAWEI_WEBVIEW_106 = "12.1.2.314";
                        // getPackageInfo throws when the package is absent, and the catch below
                        // then lets the refresh go ahead.
                        String webviewVersion = AppContext.getAppContext().getPackageManager().getPackageInfo(HUAWEI_WEBVIEW_PACKAGE, PackageManager.GET_META_DATA).versionName;
                        if (HUAWEI_WEBVIEW_106.equals(webviewVersion)) {
                            return;
                        }
                    }
                } catch (Throwable ignored) { }
                // If this read fails or returns empty, the previous agent stays in place, because
                // the store below requires a non-empty value.
                try {
                    defaultUserAgent = WebSettings.getDefaultUserAgent(AppContext.getAppContext());
                } catch (Throwable throwable) {
                    Logger.logError("ssp_sdk", "updateDefaultUserAgentInBackground", throwable);
                }
                if (!TextUtils.isEmpty(defaultUserAgent)) {
                    DeviceInfo.this.defaultUserAgent = defaultUserAgent;
                    AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dsua", defaultUserAgent);
                }
            }
        });
    }

    /**
     * Falls back to AppPrefs only when the memory value is empty, so this may return null or empty
     * until a background refresh has stored one.
     */
    public String getDefaultUserAgent() {
        if (TextUtils.isEmpty(defaultUserAgent)) {
            defaultUserAgent = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dsua");
        }
        return defaultUserAgent;
    }

    /**
     * Runs three probes in order and stops at the first success: an OS brand read by reflection,
     * an installed-package check, then whether a class can be loaded. Only on success are
     * harmonyFlag, harmonyOsVersion and harmonyPureMode changed; otherwise they keep their initial
     * values.
     */
    public void detectHarmonyOs() {
        boolean isHarmonyOs = false;
        boolean isHarmonyOsByOsBrand = false;
        try {
            Class<?> BuildEx = Class.forName("com.huawei.system.BuildEx");
            // getOsBrand is invoked as a static method, so the receiver argument is ignored.
            Object osBrand = BuildEx.getMethod("getOsBrand").invoke(BuildEx);
            isHarmonyOsByOsBrand = "harmony".equals(osBrand);
        } catch (Throwable throwable) {
        }
        if (!isHarmonyOsByOsBrand) {
            boolean isHarmonyOsByFaManager = false;
            try {
                isHarmonyOsByFaManager = AppUtils.isAppInstalled("com.huawei.ohos.famanager");
            } catch (Throwable throwable) {
            }
            if (!isHarmonyOsByFaManager) {
                try {
                    Class.forName("ohos.utils.system.SystemCapability");
                    isHarmonyOs = true;
                } catch (Throwable throwable) {
                }
            } else {
                isHarmonyOs = true;
            }
        } else {
            isHarmonyOs = true;
        }

        if (isHarmonyOs) {
            harmonyFlag = "5";
            try {
                Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method getMethod = systemPropertiesClass.getMethod("get", String.class);
                // A failed reflective read leaves harmonyOsVersion at "-1"; a successful call
                // stores whatever the property returns.
                String harmonyOsValue = (String) getMethod.invoke(systemPropertiesClass, "hw_sc.build.platform.version");
                harmonyOsVersion = harmonyOsValue;
            } catch (Throwable throwable) {
            }

            Context context = AppContext.getAppContext();
            if (context != null) {
                try {
                    // The secure setting defaults to -1 when it is absent.
                    harmonyPureMode = Settings.Secure.getInt(context.getContentResolver(), "pure_mode_state", -1);
                } catch (Throwable throwable) {
                }
            }
        }
    }


    /**
     * Joins the language and the lower-cased country, e.g. "en_us"; a locale with no country gives
     * "en_".
     */
    public String getLocale() {
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Appends an SDK version tag to the http.agent system property; if reading the property
     * throws, it builds a Dalvik-style string from the release, the locale and the lower-cased
     * model. The result is cached after the first call.
     */
    public @NonNull String getUserAgent() {
        if (!TextUtils.isEmpty(userAgent)) {
            return userAgent;
        }
        try {
            userAgent = System.getProperty("http.agent") + " cupidVersion/" + "1.16.001";
        } catch (Exception e) {
            userAgent = "Dalvik/2.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + getLocale() +
                   "; " + Build.MODEL.toLowerCase() + ") cupidVersion/" + "1.16.001";
        }
        return userAgent;
    }

    public String getAppVersionName() {
        // null marks the value as unread; a failed lookup caches an empty string, so it is not
        // retried.
        if (appVersionName == null) {
            Context context = AppContext.getAppContext();
            try {
                appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.logError("ssp_utils", "get Version error:", e);
                appVersionName = "";
            }
        }
        return appVersionName;
    }

    public String getScreenSize() {
        // null is the unread marker, and updateScreenInfo fills screenAspectType at the same time.
        if (screenSize != null) {
            return screenSize;
        }
        updateScreenInfo();
        return screenSize;
    }

    public int getScreenAspectType() {
        // -1 is the unread marker; updateScreenInfo always leaves 8 or 16.
        if (screenAspectType != -1) {
            return screenAspectType;
        }
        updateScreenInfo();
        return screenAspectType;
    }

    /**
     * Reports the versionCode of the market package named in the call; an absent package or an
     * exception caches an empty string that is never retried.
     */
    public String getHuaweiAppMarketVersion() {
        if (huaweiAppMarketVersion == null) {
            String version = "";
            try {
                PackageInfo packageInfo = AppUtils.getPackageInfo2("com.huawei.appmarket", 0);
                if (packageInfo != null) {
                    version = String.valueOf(packageInfo.versionCode);
                }
            } catch (Exception ignore) { }

            huaweiAppMarketVersion = version;
        }
        return huaweiAppMarketVersion;
    }

    /**
     * Uses the same caching scheme as getHuaweiAppMarketVersion, for the package named here.
     */
    public String getHuaweiHwidVersion() {
        if (huaweiHwidVersion == null) {
            String version = "";
            try {
                PackageInfo packageInfo = AppUtils.getPackageInfo2("com.huawei.hwid", 0);
                if (packageInfo != null) {
                    version = String.valueOf(packageInfo.versionCode);
                }
            } catch (Exception ignore) { }

            huaweiHwidVersion = version;
        }
        return huaweiHwidVersion;
    }

    /**
     * This getter and the two below return the initial field values until detectHarmonyOs finds a
     * match.
     */
    public String getHarmonyOsVersion() {
        return harmonyOsVersion;
    }

    public int getHarmonyPureMode() {
        return harmonyPureMode;
    }

    public String getHarmonyFlag() {
        return harmonyFlag;
    }

}
