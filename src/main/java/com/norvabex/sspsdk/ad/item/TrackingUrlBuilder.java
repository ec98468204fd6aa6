/*
 * Builds signed tracking URLs from one per-key config block of an ad response. parseTrackingEvents
 * picks this class or a subclass by key and fills the allowed event codes, the common and
 * per-event parameters and an optional base URL. For an event, collectParams and buildParams
 * assemble the parameter map; buildUrls appends it to the base URL, then runs replaceMacros,
 * appendExtraParams and encodeUrl in that order. The static helpers are shared with
 * TrackingEventMap. Signing hashes selected query values, using a stored or default parameter
 * list, and writes the result back as query parameters.
 */
package com.norvabex.sspsdk.ad.item;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.norvabex.sspsdk.adrequest.AdConfigCache;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.network.SimulatorDetector;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingUrlBuilder implements TrackingProvider {
    /**
     * Event codes this instance reports; collectParams returns null for any other code.
     */
    protected final Set<String> allowedEvents = new HashSet<>();
    protected String baseUrl;
    /**
     * Per-event-code parameters laid over commonParams; null when the config had no exts block.
     */
    protected Map<String, Map<String, Object>> eventParams;
    protected Map<String, Object> commonParams;

    @Override
    public List<String> getTrackingUrls(TrackingEvent event, AdItem adItem) {
        Map<String, Object> params = buildParams(event, adItem);
        if (params == null || params.isEmpty()) {
            return null;
        }
        // Click URLs carry the click count, plus the billing click limit when it is positive.
        // Impression URLs for a preloaded item whose price was not overridden get sbdf=1.
        if (TrackingEvent.TRACKING_CLICK.equals(event)) {
            params.put("cts", adItem.getClickCount());
            if (adItem.getBillingClickTimes() > 0) {
                params.put("blt", adItem.getBillingClickTimes());
            }
        } else if (TrackingEvent.TRACKING_IMPRESSION.equals(event) && adItem.isPreloaded() && !adItem.isPriceOverridden()) {
            params.put("sbdf", 1);
        }
        return buildUrls(event, adItem, params);
    }

    @Override
    public List<String> getWaterfallUrls(TrackingEvent event, AdItem adItem) {
        Map<String, Object> params = buildParams(event, adItem);
        if (params == null || params.isEmpty()) {
            return null;
        }
        // Unlike getTrackingUrls, this path skips macro filling, extra parameters and signing;
        // only the price placeholder is replaced.
        if (!adItem.isMiniDrama()) {
            params.put("eti", CommonUtils.urlEncode(adItem.getTrackingExtInfo()) + "__CUPID_ETI__");
        }
        final List<String> urlList = new ArrayList<>(1);
        String baseUrl = getBaseUrl();
        final String urlString = baseUrl + CommonUtils.buildQuery(params, false);
        String result = urlString;
        if (adItem.getPriceValue() != null && adItem.getPriceValue() > 0) {
            result = urlString.replace("SETTLEMENT_WATERFALL",
                    CommonUtils.urlEncode(CommonUtils.base64Encode(adItem.getPriceValue() + "")));
        }
        urlList.add(result);
        return urlList;
    }

    String getBaseUrl() {
        String baseUrl;
        if (TextUtils.isEmpty(this.baseUrl)) {
            baseUrl = AdConfigCache.getTrack2Url();
        } else {
            baseUrl = this.baseUrl;
        }
        // Ensures that the query built by buildQuery starts a query: a base without "?" gets one
        // appended, and a base that already has one is used as it is.
        if (!baseUrl.contains("?")) {
            baseUrl += "?";
        }
        return baseUrl;
    }

    Map<String, Object> collectParams(TrackingEvent event) {
        Set<String> events = this.allowedEvents;
        Map<String, Object> baseParams = this.commonParams;
        if (events == null || baseParams == null || !events.contains(event.getCode())) {
            return null;
        }
        // Copies the common map so that per-call additions never reach the stored config;
        // per-event values then overwrite common values that have the same key.
        Map<String, Object> params = new HashMap<>(baseParams);
        Map<String, Map<String, Object>> eventParams = this.eventParams;
        if (eventParams != null) {
            Map<String, Object> map = eventParams.get(event.getCode());
            if (map != null) {
                params.putAll(map);
            }
        }
        return params;
    }

    Map<String, Object> buildParams(TrackingEvent event, AdItem adItem) {
        Map<String, Object> params = collectParams(event);
        if (params == null) {
            return null;
        }
        params.put("a", event.getCode());
        params.put("cv", DeviceInfo.getInstance().getAppVersionName());
        params.put("sv", "1.16.001");
        AdSession session = adItem.getGroupItem();
        if (session != null) {
            // r carries the session's server URL and is absent when the item has no session.
            params.put("r", session.getServerUrl());
        }
        params.put("st", 0);
        return params;
    }

    List<String> buildUrls(TrackingEvent event, AdItem adItem, Map<String, Object> params) {
        String baseUrl = getBaseUrl();
        // The order matters: macros are filled before the extra parameters are added, and signing
        // runs last so it reads the final query values.
        String urlResult = replaceMacros(event, baseUrl + CommonUtils.buildQuery(params, false), adItem, adItem.getGroupItem());
        urlResult = appendExtraParams(urlResult, event, adItem);
        urlResult = encodeUrl(urlResult);
        List<String> trackingUrls = new ArrayList<>(1);
        trackingUrls.add(urlResult);
        return trackingUrls;
    }

    /**
     * Subclasses override this to choose a different signing scheme.
     */
    String encodeUrl(String baseUrl) {
        return signCupidUrl(baseUrl);
    }

    /**
     * Default parameter lists for computeSignature, used when no valid scheme is stored in
     * preferences; their values are concatenated in this order.
     */
    private static final String[] qilinParamNames = new String[]{"et", "q", "req", "p", "a", "g"};
    private static final String[] cupidParamNames = new String[]{"a", "b", "c", "d", "r"};
    private static final String[] adxParamNames = new String[]{"a", "v", "b", "c", "r", "d", "q"};

    /**
     * Returns null when the track object, its entry for the key, the events array or the params
     * object is missing, so a key lacking any of these yields no builder.
     */
    static TrackingUrlBuilder parseTrackingEvents(String trackingKey, JSONObject cupidTrack) {
        if (null == cupidTrack) {
            return null;
        }

        JSONObject jsonObject = cupidTrack.optJSONObject(trackingKey);
        if (null == jsonObject) {
            return null;
        }

        JSONArray eventsArr = jsonObject.optJSONArray("events");
        if (null == eventsArr) {
            return null;
        }

        JSONObject paramsJson = jsonObject.optJSONObject("params");
        if (null == paramsJson) {
            return null;
        }

        TrackingUrlBuilder trackingEvent;
        // The key selects the event subclass. Any key other than qilin or adx gets the plain
        // TrackingUrlBuilder.
        if ("qilinTracking".equals(trackingKey)) {
            trackingEvent = new ReportUrlBuilder();
        } else if ("adxTracking".equals(trackingKey)) {
            trackingEvent = new ImpressionUrlBuilder();
        } else {
            trackingEvent = new TrackingUrlBuilder();
        }

        trackingEvent.commonParams = CommonUtils.jsonToMap(paramsJson);

        // Null when absent, so getBaseUrl falls back to the configured URL for the class.
        trackingEvent.baseUrl = jsonObject.optString("url", null);
        for (int i = 0; i < eventsArr.length(); i++) {
            trackingEvent.allowedEvents.add(eventsArr.optString(i));
        }

        JSONObject extsJson = jsonObject.optJSONObject("exts");
        if (extsJson != null) {
            trackingEvent.eventParams = new HashMap<>(extsJson.length());

            // 遍历exts
            Iterator<String> iterator = extsJson.keys();
            while (iterator.hasNext()) {
                String eventName = String.valueOf(iterator.next());
                JSONObject eventParams = extsJson.optJSONObject(eventName);

                Map<String, Object> paramMap = CommonUtils.jsonToMap(eventParams);
                // Events whose exts entry converts to an empty map get no entry, so collectParams
                // uses the common parameters alone for them.
                if (!paramMap.isEmpty()) {
                    trackingEvent.eventParams.put(eventName, paramMap);
                }
            }
        }
        return trackingEvent;
    }

    /**
     * 替换监测Url中的MACRO
     */
    static String replaceMacros(TrackingEvent trackingType, String url, AdItem adItem, AdSession mSession) {
        String iqiyiId = DeviceInfo.getInstance().getSdkUniqueId();

        // The device id placeholders, including a percent-encoded form, receive the SDK unique id;
        // one placeholder receives the device id instead.
        String trackingUrl = url.replace("[QIYI_ID]", iqiyiId)
                .replace("[QIYI%5fID]", iqiyiId)
                .replace("[IQIYI_FCID]", iqiyiId)
                .replace("[IQIYI_HCID]", DeviceInfo.getInstance().getDeviceId())
        ;
        // IP macros are filled only when a session is present; without one they stay in the URL.
        if (mSession != null) {
            trackingUrl = trackingUrl.replace("[M_ADIP]", mSession.getClientIp())
                    .replace("[M%5fADIP]", mSession.getClientIp())
                    .replace("__IP__", mSession.getClientIp())
            ;
        }

        AdClickArea clickArea;
        if ((clickArea = adItem.getClickArea()) != null) {
            trackingUrl = trackingUrl.replace("CUPID_CLA", clickArea.getAreaName());
        }
        // Deeplink items fill the click code placeholder with a fixed value.
        if (AdInteractType.DEEPLINK.equals(adItem.getClickType())) {
            trackingUrl = trackingUrl.replace("CUPID_CCN", "20001");
        }

        // The offset is in whole seconds: a play duration of 15500 gives "15".
        trackingUrl = trackingUrl.replace("[IQIYI_OFFSET]", String.valueOf(adItem.getVideoPlayDuration() / 1000))
                .replace("CUPID_TRS", adItem.getTrackingValueString(AdDataKey.KEY_TRUEVIEW_TYPE));

        // Touch and container macros are filled only for click events. The slide flag is "2" for a
        // shake click area and "0" otherwise, including when the area is null.
        if (TrackingEvent.TRACKING_CLICK.equals(trackingType)) {
            trackingUrl = trackingUrl.replace("__WIDTH__", adItem.getTrackingValueString(AdDataKey.KEY_CONTAINER_WIDTH))
                    .replace("__HEIGHT__", adItem.getTrackingValueString(AdDataKey.KEY_CONTAINER_HEIGHT))
                    .replace("__DOWN_X__", adItem.getTrackingValueString(AdDataKey.KEY_TOUCH_START_X))
                    .replace("__DOWN_Y__", adItem.getTrackingValueString(AdDataKey.KEY_TOUCH_START_Y))
                    .replace("__UP_X__", adItem.getTrackingValueString(AdDataKey.KEY_TOUCH_END_X))
                    .replace("__UP_Y__", adItem.getTrackingValueString(AdDataKey.KEY_TOUCH_END_Y))
                    .replace("__SLD__",  AdClickArea.SHAKE.equals(clickArea) ? "2" : "0")
            ;
        }
        // The price is turned into a string, Base64-encoded, then URL-encoded. A null or
        // non-positive price leaves the placeholder in place.
        if (adItem.getPriceValue() != null && adItem.getPriceValue() > 0) {
            trackingUrl = trackingUrl.replace("SETTLEMENT_WATERFALL",
                    CommonUtils.urlEncode(CommonUtils.base64Encode("" + adItem.getPriceValue())));
        }
        return trackingUrl;
    }

    /**
     * 追加额外参数
     */
    static String appendExtraParams(String url, TrackingEvent trackingType, @NonNull AdItem adItem) {
        // The three coordinate macros are replaced for every event type, before the event-specific
        // extras are collected.
        String trackingUrl = url.replace("__IMP_AREA_X1Y1X2Y2__",
                adItem.getTrackingValueString(AdDataKey.KEY_VIEW_COORDINATE))
                .replace("__BUTTON_AREA_X1Y1X2Y2__",
                        adItem.getTrackingValueString(AdDataKey.KEY_CLICK_VIEW_COORDINATE))
                .replace("__CLICK_POS_XY__",
                        adItem.getTrackingValueString(AdDataKey.KEY_CLICK_COORDINATE));

        HashMap<String, Object> extPrams = new HashMap<>(32);

        extPrams.put("otp", DeviceInfo.getInstance().getHarmonyFlag());
        extPrams.put("hmv", DeviceInfo.getInstance().getHarmonyOsVersion());
        extPrams.put("hmpm", DeviceInfo.getInstance().getHarmonyPureMode());

        extPrams.put("devm", SimulatorDetector.getInstance().isSimulator() ? "1" : "0");

        extPrams.put("fe_inrc", adItem.getFeedbackCount());
        extPrams.put("fe_exp", adItem.getDeliveryStatus() == 1 ? "1" : "");

        // Install and download extras apply only to impression and click events.
        if (TrackingEvent.TRACKING_IMPRESSION.equals(trackingType) ||
                TrackingEvent.TRACKING_CLICK.equals(trackingType)) {

            // 下载类广告增加ais和fe_atd
            if (AdInteractType.DEEPLINK.equals(adItem.getClickType()) ||
                    AdInteractType.DIRECT_DOWNLOAD.equals(adItem.getClickType())) {

                String apkName = adItem.getCreativeObject().optString("apkName");
                // "-1" marks an item with no package name; otherwise "1" or "0" says whether that
                // package is installed.
                if (TextUtils.isEmpty(apkName)) {
                    extPrams.put("ais", "-1");
                } else {
                    extPrams.put("ais", AppUtils.isAppInstalled(apkName) ? "1" : "0");
                }
                extPrams.put("fe_atd", adItem.isEnabled() ? "1" : "0");
            }
            if (AdInteractType.DIRECT_DOWNLOAD.equals(adItem.getClickType()) ||
                    AdInteractType.DEFAULT.equals(adItem.getClickType())) {
                extPrams.put("dw", adItem.getDownloadAction());
                // dw is written both as its own query parameter and inside the eti block.
                trackingUrl += "&dw=" + adItem.getDownloadAction();
            }

            if (TrackingEvent.TRACKING_IMPRESSION.equals(trackingType)) {
                extPrams.put("s_rect", adItem.getTrackingValueString(AdDataKey.KEY_AD_VIEW_RECT));
                extPrams.put("s_impt", adItem.getTrackingValueString(AdDataKey.KEY_IMPRESSION_INTERVAL_TIME));
                extPrams.put("s_coor", adItem.getTrackingValueString(AdDataKey.KEY_TOKEN_VIEW_COORDINATE));
            }
            else {
                Object state = adItem.getTrackingValue(AdDataKey.KEY_AD_DOWNLOAD_STATE);
                if (state != null) {
                    extPrams.put("fe_ads", state);
                }
                extPrams.put("fe_cc", adItem.getCachedActResult(""));
            }
        }
        // The eti value is the tracking ext info followed by the extras as key:value pairs joined
        // by ";", URL-encoded as a whole. It is appended with "&", so the input URL is expected to
        // contain a query already.
        String eti = "&eti=" + CommonUtils.urlEncode(
                adItem.getTrackingExtInfo() +
                        CommonUtils.buildQuery(extPrams, ";", ":", true));
        return trackingUrl + eti;
    }

    /**
     * 获取带签名的cupid监测地址
     */
    public static String signCupidUrl(String url) {
        try {
            // b must be set before signing because it is one of the default signed parameters for
            // both cupid and adx, so the signature covers the new timestamp in seconds.
            url = setQueryParam(url, "b", "" + CommonUtils.currentTimeMillis() / 1000);
            // computeSignature
            Pair<String, String> signature = computeSignature(url, "cupidTracking");
            url = setQueryParam(url, "ve", signature.first);
            url = setQueryParam(url, "s", signature.second);

        } catch (Exception e) {
            // On failure, the URL is returned with whatever parameters were set before the
            // exception.
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 获取带签名的adx监测地址
     */
    public static String signAdxUrl(String url) {
        try {
            // Follows the same steps as signCupidUrl, with the adx parameter list and preference
            // key.
            url = setQueryParam(url, "b", "" + CommonUtils.currentTimeMillis() / 1000);
            // computeSignature
            Pair<String, String> signature = computeSignature(url, "adxTracking");
            url = setQueryParam(url, "ve", signature.first);
            url = setQueryParam(url, "s", signature.second);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 获取带签名的QilinTracking监测
     */
    @NonNull
    public static String signQilinUrl(String url) {
        try {
            String ts = String.valueOf(System.currentTimeMillis());

            // Every timestamp placeholder gets the same millisecond value, so they agree within
            // one URL.
            url = url.replace("__timeStamp__", ts);
            url = url.replace("[timestamp]", ts);
            url = url.replace("__TS__", ts);
            url = url.replace("[randnum]", ts);
            url = url.replace("[M_timestamp]", ts);

            // 加密签名(只针对dsp域名和cupid)
            if (url.contains(AdConfigCache.getDspTrackHost()) || url.contains(".cupid.")) {
                // computeSignature
                Pair<String, String> signature = computeSignature(url, "qilinTracking");
                // The signature parameters are added only when the URL contains the DSP track host
                // or the cupid host fragment; other URLs get only the timestamp replacement.
                url = setQueryParam(url, "fessv", signature.first);
                url = setQueryParam(url, "feckm", signature.second);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    private static Pair<String, String> computeSignature(String url, String key) {
        String[] confString = null;
        String confVersion = "1";
        String[] paramNames;
        String dataSplitStr;

        // 获取签名映射配置
        String confSetting;
        if ("qilinTracking".equals(key)) {
            // Each signing key reads its own preference string; any key other than qilin or adx
            // uses the ccm entry.
            confSetting = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("qcm");
        }
        else if ("adxTracking".equals(key)) {
            confSetting = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("acm");
        }
        else {
            confSetting = AppPrefs.getInstance(AppContext.getAppContext()).getDevString("ccm");
        }

        if (!TextUtils.isEmpty(confSetting)) {
            confString = confSetting.split("_");
        }

        // 使用已下发的配置
        if (confString != null && confString.length == 3) {
            // A stored scheme must split on "_" into exactly three parts: a version,
            // comma-separated parameter names and a suffix. Example: "2_a,b_k" gives version "2",
            // names a and b, and suffix "k". Any other shape falls back to the defaults with
            // version "1".
            confVersion = confString[0];
            paramNames = confString[1].split(",");
            dataSplitStr = confString[2];
        }
        // 使用默认配置
        else {
            // The default branch covers adxTracking and any unknown key.
            switch (key) {
                case "qilinTracking":
                    paramNames = qilinParamNames;
                    dataSplitStr = "qilin";
                    break;
                case "cupidTracking":
                    paramNames = cupidParamNames;
                    dataSplitStr = "cupid";
                    break;
                default:
                    paramNames = adxParamNames;
                    dataSplitStr = "qax-track";
                    break;
            }
        }

        StringBuilder sb = new StringBuilder();
        Uri uri = Uri.parse(url);
        // Missing or empty parameters are skipped without a placeholder, so the hashed text is
        // just the present values in list order, followed by the suffix.
        for (String val : paramNames) {
            String value = uri.getQueryParameter(val);
            if (!TextUtils.isEmpty(value)) {
                sb.append(value);
            }
        }
        sb.append(dataSplitStr);
        String s = CommonUtils.md5Hex(sb.toString());

        if (!"1".equals(confVersion) || "qilinTracking".equals(key)) {
            // The MD5 hex string has 32 characters. For a version other than "1", or for the qilin
            // key, only the 7 characters at indexes 8 to 14 are kept; otherwise the full hash is
            // used.
            s = s.substring(8, 15);
        }
        // first is the version, written to ve or fessv; second is the hash, written to s or feckm.
        return new Pair<>(confVersion, s);
    }

    private static String setQueryParam(String url, String key, String value) {
        try {
            // The fragment is split off first so that a new parameter lands before "#", and the
            // fragment is then re-attached unchanged.
            int index = url.indexOf("#");
            String fragment = "";
            String result = url;
            if (index != -1) {
                fragment = url.substring(index);
                result = url.substring(0, index);
            }

            // The key is matched after a word boundary and only the first occurrence is replaced;
            // the value is URL-encoded in both branches. Example: setting b to 5 on "x?a=1&b=2"
            // gives "x?a=1&b=5".
            Pattern pattern = Pattern.compile("(\\b" + key + "=)([^&]*)");
            Matcher matcher = pattern.matcher(result);
            if (matcher.find()) {
                result = matcher.replaceFirst("$1" + CommonUtils.urlEncode(value));
            } else {
                String paramAtion = key + "=" + CommonUtils.urlEncode(value);
                // Appending adds "?" when the URL has no query yet, and "&" otherwise.
                result += (result.contains("?") ? "&" : "?") + paramAtion;
            }
            result += fragment;
            return result;

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception returns the input URL unchanged.
            return url;
        }
    }
}
