/*
 * Sends ad tracking requests through the shared HttpServer queue. sendTrackings walks four URL
 * categories for one event, and sendRequests issues one GET per URL with a TrackingCallback that
 * later records the outcome. sendImpressions does the same for a group's fallback impressions.
 * sendTrackingJson instead reads URLs from a JSON string and fills the __CUPID_ETI__ placeholder
 * through replaceExtInfo. It then signs each URL by category and sends it without a callback, so
 * those results are not reported.
 */
package com.norvabex.sspsdk.tracking;

import static com.norvabex.sspsdk.type.AdDataKey.KEY_AD_INSTALL_TIME;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_DOWNLOAD_TYPE;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_EXTRA_TUNNEL_ETI;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_INSTALL_EVENT_TYPE;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_REAL_APK_NAME;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_TRACKING_EXT_INFO;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.ad.item.TrackingUrlBuilder;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.net.HttpServer;
import com.norvabex.sspsdk.net.Request;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 打点上报管理器
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TrackingManager {
    /**
     * volatile so that a thread seeing a non-null reference in the unlocked check also sees a
     * fully built manager.
     */
    private static volatile TrackingManager instance;

    public static TrackingManager getInstance() {
        if (instance != null) {
            return instance;
        }

        // The lock is PingbackManager.class, not this class, so creation contends with any other
        // code synchronizing on that class.
        synchronized (PingbackManager.class) {
            if (instance == null) {
                instance = new TrackingManager();
            }
        }

        return instance;
    }

    /**
     * 普通打点请求
     *
     * @param event 打点事件
     * @param ad    广告数据
     * @param type  地址分类
     */
    private void sendRequests(TrackingEvent event, AdItem ad, String type) {
        // A null list means nothing is sent for this category and event; each listed URL gets its
        // own request and callback.
        List<String> urls = ad.getTrackingUrls(type, event);
        if (urls == null) {
            return;
        }

        for (String url : urls) {
            Request request = new Request.Builder().setHttpMethod("GET").setUrl(url).setTimeouts(ad.getTrackingTimeouts())
                    .setCallback(new TrackingCallback(this, ad, url, type, event)).build();
            // Only third-party URLs get the ad's third-party headers, and those containing the
            // checked host substring are left without them.
            if (("thirdParty".equals(type)) && (!url.contains("iqiyi"))) {
                request.setHeaders(ad.getThirdHeader());
            }

            // Pairs with the sent success and sent error entries TrackingCallback logs under the
            // same flag.
            if (ad.getVerifyByServer() == 1) {
                FeedbackLogger.getInstance().append(ad.getPosition(), "request", url);
            }

            HttpServer.getInstance().sendRequestUrgent(request);
        }
    }

    /**
     * 打点替换额外信息
     */
    @NonNull
    private String replaceExtInfo(String url, Map<AdDataKey, Object> params) {
        // json扩展字段
        Map<String, Object> extMap = new HashMap<>(8);
        // Device flags are always added; the real APK name and install event type are added even
        // when absent, as null values.
        extMap.put("otp", DeviceInfo.getInstance().getHarmonyFlag());
        extMap.put("hmv", DeviceInfo.getInstance().getHarmonyOsVersion());
        extMap.put("hmpm", DeviceInfo.getInstance().getHarmonyPureMode());
        extMap.put("rak", params.get(KEY_REAL_APK_NAME));
        Object dwValue = params.get(KEY_DOWNLOAD_TYPE);
        if (dwValue != null) {
            extMap.put("dw", dwValue);
            // The download type is also appended to the URL itself as &dw=, before the placeholder
            // is replaced.
            url = url + "&dw=" + dwValue;
        }
        extMap.put("lcas", params.get(KEY_INSTALL_EVENT_TYPE));

        JSONObject jsonObj = (JSONObject) params.get(KEY_EXTRA_TUNNEL_ETI);
        if (jsonObj != null) {
            // Keys from the extra tunnel JSON overwrite same-named entries set above, such as otp
            // or dw, with their string form.
            Iterator<?> it = jsonObj.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value1 = jsonObj.optString(key, "");
                extMap.put(key, value1);
            }
        }
        // 上报广告安装时间
        if (params.containsKey(KEY_AD_INSTALL_TIME)) {
            extMap.put("ints", params.get(KEY_AD_INSTALL_TIME));
        }

        // Any ext info string from the caller is kept as a prefix, and the ;-separated key:value
        // pairs are appended to it. The whole string is then URL-encoded, and only the first
        // __CUPID_ETI__ in the URL is replaced.
        String trackingExtInfo = (String) params.get(KEY_TRACKING_EXT_INFO);
        if (trackingExtInfo != null) {
            trackingExtInfo += CommonUtils.buildQuery(extMap, ";", ":", true);
        } else {
            trackingExtInfo = CommonUtils.buildQuery(extMap, ";", ":", true);
        }
        url = url.replaceFirst("__CUPID_ETI__", CommonUtils.urlEncode(trackingExtInfo));
        return url;
    }

    /**
     * 发送打点
     *
     * @param event 打点事件
     * @param ad    广告中间数据
     */
    void sendTrackings(@NonNull TrackingEvent event, @NonNull AdItem ad) {
        ad.getTrackingKey();

        try {
            // Categories go out in this fixed order; an exception in one skips the categories
            // after it, since a single catch covers all four.
            sendRequests(event, ad, "cupidTracking");
            sendRequests(event, ad, "qilinTracking"); // 七麟打点
            sendRequests(event, ad, "thirdParty");    // 第三方打点
            sendRequests(event, ad, "adxTracking");
        } catch (Exception e) {
            Logger.logError("ssp_tracking", "sendTrackings: ", e);
        }
    }

    /**
     * 发送打底打点
     */
    public void sendImpressions(@NonNull AdSlotGroup group) {
        List<AdItem> emptyTrackingAds = group.getEmptyTrackingAds();
        // Nothing is sent when the group has no fallback list or its empty strategy is 1.
        if (emptyTrackingAds == null || group.getEmptyStrategy() == 1) {
            return;
        }

        for (AdItem ad : emptyTrackingAds) {
            sendRequests(TrackingEvent.TRACKING_IMPRESSION, ad, "cupidTracking");
        }
    }

    /**
     * 发送json中的打点数据
     */
    void sendTrackingJson(TrackingEvent event, String jsonStr, Map<AdDataKey, Object> params) {
        if (AppUtils.isNullOrEmpty(jsonStr)) {
            return;
        }

        JSONObject mainJson;
        JSONObject trackingJson;
        try {
            mainJson = new JSONObject(jsonStr);
            // Expected shape:
            // {"click":{"cupidTracking":[url],"adxTracking":[url]},"trackingExtInfo":"...","extraJson":{...}}.
            // The event name selects the inner object, and a parse error or missing event returns
            // quietly.
            trackingJson = mainJson.optJSONObject(event.getName());
        } catch (Exception e) {
            return;
        }
        if (trackingJson == null) {
            return;
        }

        trackingJson.toString();
        Iterator<?> keys = trackingJson.keys();
        while (keys.hasNext()) {
            String key = String.valueOf(keys.next());

            JSONArray ja = trackingJson.optJSONArray(key);
            if (ja == null) {
                continue;
            }

            int size = ja.length();
            for (int i = 0; i < size; ++i) {
                String url = ja.optString(i);
                if (url.contains("__CUPID_ETI__")) {
                    // Any exception while filling the placeholder is swallowed and the URL is sent
                    // as it was.
                    try {
                        JSONObject extraTunnelJson = mainJson.optJSONObject("extraJson");
                        if (extraTunnelJson != null) {
                            // These writes go into the caller's params map and stay there for
                            // later URLs; a missing trackingExtInfo is stored as an empty string,
                            // not null.
                            params.put(KEY_EXTRA_TUNNEL_ETI, extraTunnelJson);
                        }
                        String trackingExtInfo = mainJson.optString("trackingExtInfo");
                        params.put(KEY_TRACKING_EXT_INFO, trackingExtInfo);

                        // 替换扩展信息
                        url = replaceExtInfo(url, params);
                    } catch (Exception e) {
                    }
                }

                // cupid and adx URLs get their own signing; every other key, including
                // qilinTracking and unknown keys, is signed as qilin.
                String realUrl; // 针对不同地址分类进行处理
                if ("cupidTracking".equals(key)) {
                    realUrl = TrackingUrlBuilder.signCupidUrl(url);
                } else if ("adxTracking".equals(key)) {
                    realUrl = TrackingUrlBuilder.signAdxUrl(url);
                } else {
                    realUrl = TrackingUrlBuilder.signQilinUrl(url); // 默认qilinTracking
                }

                // These requests use a fixed 10000 timeout instead of the ad's timeouts and carry
                // no callback.
                Request requestBridge = new Request.Builder().setHttpMethod("GET").setTimeouts(new int[]{10000}).setUrl(realUrl).build();
                HttpServer.getInstance().sendRequestUrgent(requestBridge);
            }
        }
    }
}
