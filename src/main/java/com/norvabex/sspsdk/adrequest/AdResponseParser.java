/*
 * Parses the mixer's JSON reply into an AdSlotGroup and, for preloaded sessions, copies
 * server-supplied settings into AdConfigCache, AppPrefs, SdkGlobals and AdnConfig. The session
 * passed in is filled with request metadata as a side effect. The static listener is only a holder
 * reached through get, set and clear.
 */
package com.norvabex.sspsdk.adrequest;

import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.adn.config.AdnConfig;
import com.norvabex.sspsdk.ad.banner.AdDisplayState;
import com.norvabex.sspsdk.ad.item.AdSession;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.download2.AppAttribution;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.AppContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 广告响应包解析
 *
 */
public class AdResponseParser {
    /**
     * A process-wide holder shared through the static accessors; nothing in this class reads it.
     */
    private static AdDisplayState listener;

    public static AdDisplayState getListener() {
        return listener;
    }

    public static void setListener(AdDisplayState listener) {
        AdResponseParser.listener = listener;
    }

    public static void clearListener() {
        AdResponseParser.listener = null;
    }

    /**
     * 广告响应包解析
     *
     * @param response 广告数据包
     * @param item     请求详细信息
     * @return 解析后的广告包
     */
    static AdSlotGroup parseResponse(String response, AdSession item) throws Exception {
        // Invalid JSON throws here, and AdProvider turns that into error code 2. Config-type
        // sessions return null after any handling, so only ad types yield a group.
        JSONObject jData = new JSONObject(response);
        if (AdType.GLOBAL_CONFIG.equals(item.getSlotType())) {
            AppAttribution.getInstance().onConfigReceived(jData);
            return null;
        } else if (AdType.INSTALL_INFO.equals(item.getSlotType())) {
            return null;
        }

        // extras配置
        JSONObject jxConfig = jData.optJSONObject("adc");
        // Extras are parsed into the session before AdSlotGroup is built from that session and the
        // JSON.
        item.parseExtras(jxConfig);

        AdSlotGroup adSlotGroup = new AdSlotGroup(item, jData);
        item.setRequestId(jData.optString("requestId"));
        item.setServerUrl(jData.optString("videoEventId"));
        item.setSequence(jData.optInt("network", 0));
        // errMsg becomes the session's slot code, which AdProvider sends as the message of error
        // code 3.
        item.setSlotCode(jData.optString("errMsg", ""));

        JSONObject uidObject = jData.optJSONObject("third_uid");
        if (null != uidObject) {
            item.setClickMode(uidObject.optString("weid"));
        } // 三方 ID
        // Only preloaded sessions update shared state. Missing string fields come back from
        // optString as empty strings, so trim never sees null.
        if (item.isPreloaded()) {
            AdConfigCache.setDimensions(jData.optString("ims").trim());
            AdConfigCache.setDeviceCookie(jData.optString("ck").trim());
            AdConfigCache.setTimeouts(jData.optJSONArray("reqTimeouts"));
            // 广告请求地址与上报地址
            JSONObject cloudObject = jData.optJSONObject("urlConfig");
            if (null != cloudObject) {
                JSONArray mixerArray = cloudObject.optJSONArray("mixer");
                if (null != mixerArray && mixerArray.length() > 0) {
                    // Only the first entry of each URL array is used; an empty or missing array
                    // keeps the cached value.
                    AdConfigCache.setMixerUrl(mixerArray.optString(0));
                }
                JSONArray gifArray = cloudObject.optJSONArray("pingback");
                if (null != gifArray && gifArray.length() > 0) {
                    AdConfigCache.setPingGifUrl(gifArray.optString(0));
                }
                AdConfigCache.setEtxUrl(cloudObject.optString("adxTracking"));
                AdConfigCache.setTrack2Url(cloudObject.optString("cupidTracking"));
                AdConfigCache.setDspTrackUrl(cloudObject.optString("qilinTracking"));
                AdConfigCache.saveTrack2Url(cloudObject.optString("realtimeMixer"));
            }
            JSONObject configs = jData.optJSONObject("globalConfig");
            if (null != configs && 0 != configs.length()) {
                Map<String, String> params = new HashMap<>(4);
                params.put("ccm", configs.optString("ccm"));
                params.put("acm", configs.optString("acm"));
                params.put("qcm", configs.optString("qcm"));
                params.put("rao", configs.optString("rao"));
                // 保存全局配置
                AppPrefs.getInstance(AppContext.getAppContext()).putDevStrings(params);
                // riskTime falls back to 600 when absent.
                AdConfigCache.setExpireSeconds(configs.optInt("riskTime", 600));
            }
            if (null != uidObject) {
                SdkGlobals.setQyid(uidObject.optString("qyid"));
            }
            if ((AdType.REWARD.equals(item.getSlotType()) || AdType.INTERSTITIAL.equals(item.getSlotType()))
                    && jData.has("sbp") || jData.has("adnData")) {
                AdnConfig.getInstance().updateConfig(jData.optString("adnData"));
            }
        }
        return adSlotGroup;
    }
}
