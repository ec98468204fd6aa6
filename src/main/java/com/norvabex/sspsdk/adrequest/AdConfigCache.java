/*
 * Holds process-wide ad endpoint URLs, request timeouts, a dimensions string, a device cookie and
 * an expiry in static fields, filling each lazily on first read. Getters return the cached value
 * when it is non-empty (or, for timeouts, non-null). Some getters then read a developer-prefs key,
 * and most fall back to a built-in constant, caching the result. Setters ignore null or empty URLs
 * and update the field. The mixer, pingback, dimensions, cookie and timeout setters also write
 * their prefs key, so the value is found again after a restart. The mixer URL also has a failure
 * counter that swaps it back to the default after twenty errors.
 */
package com.norvabex.sspsdk.adrequest;

import android.net.Uri;
import android.text.TextUtils;

import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AdConfigCache {

    /**
     * Cached mixer endpoint; null until getMixerUrl or setMixerUrl first runs.
     */
    private static String mixerUrl;
    /**
     * Counts mixer failures since the last clear; resetMixerAfterErrors returns it to 0 when it
     * reaches twenty.
     */
    private static int errorCount = 0;

    private static String track2Url;

    private static String dspTrackUrl;

    private static String etxUrl;

    private static String pingGifUrl;

    private static String dimensions;

    private static String deviceCookie;

    /**
     * Default is 600000 ms, ten minutes, until setExpireSeconds overrides it.
     */
    private static int expireMillis = 600000;

    /**
     * Null means not yet loaded; once set, getTimeouts returns it without reading prefs again.
     */
    private static int[] timeouts;
    /**
     * Parses the "dmto" prefs value as a JSON array of ints, e.g. "[3000,8000]" gives {3000,
     * 8000}, and optInt turns non-numeric entries into 0. An empty, missing or unparsable value
     * yields {5000, 10000}, which is cached as well.
     */
    static int[] getTimeouts() {

        if (timeouts != null) {
            return timeouts;
        }
        String timeoutBuffer = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dmto");
        try {
            if (!TextUtils.isEmpty(timeoutBuffer)) {
                JSONArray timeoutJson = new JSONArray(timeoutBuffer);
                int count = timeoutJson.length();
                if (count > 0) {
                    timeouts = new int[count];
                    for (int i = 0; i < count; i++) {
                        timeouts[i] = timeoutJson.optInt(i);
                    }
                }
            }
        } catch (JSONException ex) {
            Logger.logError("ssp_sdk", "getTimeout: ", ex);
            // 解析出错情况下重置成null，以便下次重新读取
            timeouts = null;
        }

        if (timeouts != null) {
            return timeouts;
        }

        return timeouts = new int[] { 5000, 10000 }; // 默认超时时间
    }

    /**
     * 获取广告请求的mixerUrl。
     */
    static String getMixerUrl() {
        String url;
        // Resolution order is the cached field, then the "dmu" prefs value, then the built-in
        // default. The result is cached, so prefs are read at most once while the field stays
        // non-empty.
        if (!AppUtils.isNullOrEmpty(mixerUrl)) {
            url = mixerUrl;
        } else {
            mixerUrl = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dmu");
            if (AppUtils.isNullOrEmpty(mixerUrl)) {
                mixerUrl = "https://ads.example/mixer";
            }
            url = mixerUrl;
        }

        // 未启用 https 时改用 http
        if (SdkGlobals.useHttps) {
            return url;
        }
        // Only the returned string is rewritten; the cached field keeps its scheme, so a change to
        // SdkGlobals.useHttps takes effect on the next call.
        return url.replace("https://", "http://");
    }

    public static String getEtxUrl() {
        if (!AppUtils.isNullOrEmpty(etxUrl)) {
            return etxUrl;
        }
        // No prefs key is consulted here, so the default applies until setEtxUrl supplies a value.
        etxUrl = "https://ads.example/etx";
        return etxUrl;
    }

    public static String getDspTrackUrl() {
        if (!AppUtils.isNullOrEmpty(dspTrackUrl)) {
            return dspTrackUrl;
        }
        dspTrackUrl = "https://ads.example/dsp_track3";
        return dspTrackUrl;
    }

    /**
     * 获取 dsp track 地址的 host
     */
    public static String getDspTrackHost() {
        // The URL is parsed on every call; with the default URL the host is "ads.example".
        if (!AppUtils.isNullOrEmpty(dspTrackUrl)) {
            return Uri.parse(dspTrackUrl).getHost();
        }
        dspTrackUrl = "https://ads.example/dsp_track3";
        return Uri.parse(dspTrackUrl).getHost();
    }

    public static String getTrack2Url() {
        if (!AppUtils.isNullOrEmpty(track2Url)) {
            return track2Url;
        }
        track2Url = "https://ads.example/track2";
        return track2Url;
    }

    public static String getPingGifUrl() {
        if (!AppUtils.isNullOrEmpty(pingGifUrl)) {
            return pingGifUrl;
        }
        // The prefs value under "dpbu", which setPingGifUrl writes, takes precedence over the
        // default.
        pingGifUrl = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("dpbu");
        if (!AppUtils.isNullOrEmpty(pingGifUrl)) {
            return pingGifUrl;
        }

        pingGifUrl = "https://pingback.example/scp2.gif";
        return pingGifUrl;
    }

    static String getDimensions() {
        if (!AppUtils.isNullOrEmpty(dimensions)) {
            return dimensions;
        }

        // There is no default, so while prefs hold nothing non-empty under "dims", every call
        // reads prefs again.
        return dimensions = AppPrefs.getInstance(AppContext.getAppContext()).getDevString ("dims");
    }

    static String getDeviceCookie() {
        if (!AppUtils.isNullOrEmpty(deviceCookie)) {
            return deviceCookie;
        }

        return deviceCookie = AppPrefs.getInstance(AppContext.getAppContext()).getDevString ("dck");
    }


    /**
     * Writes both memory and "dmu" in prefs, so the new mixer URL is picked up after a restart.
     */
    static void setMixerUrl(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        mixerUrl = url;

        AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dmu", mixerUrl);
    }

    static void saveTrack2Url(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dspu", track2Url);

    }

    /**
     * Memory only; nothing is written to prefs here.
     */
    static void setTrack2Url(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        track2Url = url;
    }

    static void setEtxUrl(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        etxUrl = url;
    }

    static void setDspTrackUrl(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        dspTrackUrl = url;
    }

    static void setPingGifUrl(String url) {
        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        pingGifUrl = url;
        AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dpbu", pingGifUrl);
    }

    /**
     * Unlike the URL setters, this stores null or empty values as given, both in memory and in
     * prefs.
     */
    static void setDimensions(String dimensions) {
        AdConfigCache.dimensions = dimensions;

        AppPrefs.getInstance(AppContext.getAppContext()).putDevString ("dims", AdConfigCache.dimensions);
    }

    static void setDeviceCookie(String deviceCookie) {
        AdConfigCache.deviceCookie = deviceCookie;

        AppPrefs.getInstance(AppContext.getAppContext()).putDevString ("dck", AdConfigCache.deviceCookie);
    }

    /**
     * A null or empty array leaves both the cache and prefs untouched. Otherwise the JSON text is
     * stored under "dmto" so getTimeouts can rebuild the array after a restart.
     */
    static void setTimeouts(JSONArray timeoutArray) {
        if (timeoutArray != null && timeoutArray.length() > 0) {
            final int length = timeoutArray.length();
            timeouts = new int[length];
            for (int i = 0; i < length; i++) {
                timeouts[i] = timeoutArray.optInt(i);
            }
            AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dmto", timeoutArray.toString ());
        }
    }

    /**
     * mixer 连续出错 20 次后，重置为默认 mixer 地址
     */
    static void resetMixerAfterErrors() {

        // 累积错误，达到 20 次后重置
        errorCount++;
        // Each call counts one failure. On the twentieth, the counter returns to 0, the mixer
        // falls back to the default, and both values go to prefs in one batch write.
        if (errorCount >= 20) {
            errorCount = 0;
            mixerUrl = "https://ads.example/mixer";
            final Map<String, String> events = new HashMap<>(2);
            events.put("dmu", "https://ads.example/mixer");
            // errorCount was already reset above, so this always stores "0".
            events.put("dmec", String.valueOf(errorCount));
            AppPrefs.getInstance(AppContext.getAppContext()).putDevStrings(events);
        }
    }

    /**
     * 清空记录的 mixer 出错次数
     */
    static void clearErrorCount() {
        // Skips the prefs write when no failures have been counted.
        if (errorCount == 0) {
            return;
        }
        errorCount = 0;
        AppPrefs.getInstance(AppContext.getAppContext()).putDevString("dmec", "0");
    }

    public static void setExpireSeconds(int expireSeconds) {
        // Converts with int arithmetic, e.g. 300 seconds gives 300000.
        expireMillis = expireSeconds * 1000;
    }

    public static int getExpireMillis() {
        return expireMillis;
    }

}
