/*
 * Loads splash ads, with a preload path. preRequest sends an urgent GET. On success,
 * parsePreloadCreatives turns the response into cache entries for MediaCacheManager and stores the
 * raw response under "csar" and a date-keyed map of request extras under "csabr"; on failure,
 * today's entry is removed from that map. requestAd either hands the slot straight to AdProvider
 * with the caller's callback, or, for pre-request slots, sends today's extras from "csabr" and
 * routes results through this object. On that path, a failure with code 1 replays the stored
 * "csar" response once through requestAdNoTrack.
 */
package com.norvabex.sspsdk.adrequest;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.ad.item.TrackedEntry;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.media.cache.AdxTrackingEvent;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;
import com.norvabex.sspsdk.net.Callback;
import com.norvabex.sspsdk.net.HttpServer;
import com.norvabex.sspsdk.net.Request;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class SplashAdLoader implements AdRequestCallback {

    private static final int[] slotTypes = {1380};
    /**
     * Timeouts used for the preload GET in preRequest.
     */
    private static final int[] defaultTimeouts = { 5000, 10000 };
    /**
     * Caller's listener; it is set only on the pre-request path of requestAd.
     */
    private AdRequestCallback callback = null;
    /**
     * Kept so onAdFailed can replay the stored response through the same provider.
     */
    private AdProvider request = null;

    /**
     * Set once the local replay starts, so a later failure reaches the caller instead of replaying
     * again.
     */
    private volatile boolean requesting = false;

    private boolean preRequested = false;

    public static void preRequest(QyAdSlot slot, int systemAutoPlay) {

        // The slot key tags the request URL and also serves as the response key; encryption
        // follows the SDK-enabled flag.
        final String slotKey = CommonUtils.generateId (slot.getUniqueId());
        boolean enabled = SdkGlobals.isSdkEnabled;

        // Sends "rm=0" here, while requestAd sends the stored extras or "rm=1".
        final String url = AdProvider.buildRequestUrl(AdType.SPLASH, slot, slotKey, "rm=0",
                enabled, systemAutoPlay);

        // 预请求：将下发的创意存入本地
        Request dataRequest = new Request.Builder()
                .setHttpMethod("GET")
                .setTimeouts(defaultTimeouts)
                .setUrl(url)
                .setResponseKey(slotKey)
                .setEncrypted(enabled)
                .setCallback(new Callback() {
                    @Override
                    public void onResult(String response, Callback.Range range) {
                        // 解析预加载创意并交给缓存管理预加载
                        AdxTrackingEvent event = parsePreloadCreatives(response);
                        MediaCacheManager.getInstance().preload(event);
                    }

                    @Override
                    public void onResult(int code, Callback.Range range) {
                        // Code -4 returns early and leaves the stored map unchanged.
                        if (-4 == code) {
                            return;
                        }
                        try {
                            // 预请求失败后，更新本地缓存响应，移除缓存数据中对应date key 数据
                            String array = AppPrefs.getInstance(AppContext.getAppContext()).getSpaString("csabr");
                            if (AppUtils.isNullOrEmpty(array)) {
                                return;
                            } else {
                                // A malformed "csabr" value throws here, and the catch
                                // below logs it.
                                JSONObject dateResponse = new JSONObject(AppPrefs
                                        .getInstance(AppContext.getAppContext())
                                        .getSpaString ("csabr"));

                                // Only today's entry is removed, so a requestAd later today falls
                                // back to plain "rm=1" while other dates keep their extras.
                                String date = CommonUtils.formatCurrentTime("yyyy-MM-dd");
                                if (dateResponse.has(date)) {
                                    dateResponse.remove(date);
                                } else {
                                    return;
                                }
                                AppPrefs.getInstance(AppContext.getAppContext()).putSpaString("csabr",
                                        dateResponse.toString());
                            }
                        } catch (Throwable th) {
                            Logger.logError("ssp_sdk", "updateLocalResponse(): ", th);
                        }
                    }
                })
                .build();
        HttpServer.getInstance().sendRequestUrgent (dataRequest);
    }

    /**
     * 请求回来的data本地存储动作/ local store as data request successfully
     */
    private static void saveLocalData(String data, String mapData) {
        // Both keys go in one batch write, so the raw response and its date map are saved
        // together.
        final Map<String, String> events = new HashMap<>(2);
        events.put("csar", data);
        events.put("csabr", mapData);
        AppPrefs.getInstance(AppContext.getAppContext()).putSpaStrings(events);
    }

    /**
     * Builds one TrackedEntry per ad that has a creativeObject, each carrying its slot's
     * order-item start and end times. It also builds a JSON map from each slot's start date to
     * "rm=1&boi=" plus the URL-encoded list of ori/cra/crn triples. Start times are multiplied by
     * 1000 before formatting, so they are treated as seconds.
     */
    static AdxTrackingEvent parsePreloadCreatives(String array) {
        try {
            JSONObject jObjAdxRes = new JSONObject (array);
            AdxTrackingEvent event = new AdxTrackingEvent();

            // key 为日期，value 为该日期下预下载创意的请求参数
            JSONObject mapDateCreativeKey = new JSONObject();

            JSONArray adslotList = jObjAdxRes.optJSONArray("adSlots");
            if (adslotList != null && adslotList.length() > 0) {
                int eventSize = adslotList.length();
                // Slots without ads are skipped, but the raw response is still saved after the
                // loop.
                for (int i = 0; i < eventSize; i++) {
                    JSONObject adslot =  adslotList.optJSONObject(i);
                    JSONArray ads = adslot != null ? adslot.optJSONArray("ads") : null;
                    if (ads == null || ads.length() == 0) {
                        continue;
                    }
                    final long startTime = adslot.optLong("orderItemStartTime");
                    final long endTime = adslot.optLong("orderItemEndTime");
                    int adCount = ads.length();
                    // boi 参数内容
                    StringBuilder orderItemSb = new StringBuilder();
                    for (int j = 0; j < adCount; j++) {
                        JSONObject source =  ads.optJSONObject(j);
                        JSONObject creativeObject = source != null ?
                                source.optJSONObject("creativeObject") : null;

                        if (creativeObject == null) {
                            continue;
                        }

                        TrackedEntry entry = new TrackedEntry();
                        entry.startMillis = startTime;
                        entry.endMillis = endTime;
                        entry.label = creativeObject.optString("renderType");
                        final boolean isImage = "image".equals(entry.label);
                        // Image creatives use the portrait URL. Any other render type uses the
                        // dynamic URL, which addPvParamIfNeeded adjusts according to whether
                        // videoSource is 1.
                        if (isImage) {
                            entry.id = creativeObject.optString("portraitUrl");
                        } else {
                            entry.id = creativeObject.optString("dynamicUrl");
                            final boolean isLogo = 1 == creativeObject.optInt("videoSource");
                            entry.id = CommonUtils.addPvParamIfNeeded(entry.id, isLogo);
                        }

                        String creativesName = entry.id;
                        if ( !AppUtils.isNullOrEmpty(creativesName)) {
                            int qMark = creativesName.indexOf('?');
                            if (qMark > 0) {
                                creativesName = creativesName.substring(0, qMark);
                            }
                            int last = creativesName.lastIndexOf('/');
                            if (last > 0) {
                                creativesName = creativesName.substring(last + 1);
                            } else {
                                creativesName = "";
                            }
                        } else {
                            creativesName = "";
                        }
                        if (creativesName.length() > 4) {
                            creativesName = creativesName.substring(0, 4);
                        }

                        event.entries.add(entry);

                        // Each triple ends with ";", e.g. "ori:5,cra:9,crn:clip;".
                        orderItemSb.append("ori:")
                                .append(source.optString("orderItemId"))
                                .append(",cra:")
                                .append(source.optString("creativeId"))
                                .append(",crn:")
                                .append(creativesName)
                                .append(";");

                    }

                    // Slots whose start falls on the same date overwrite one another, so only the
                    // last slot's boi list is kept for that day.
                    mapDateCreativeKey.put(CommonUtils.formatTime (startTime * 1000, "yyyy-MM-dd"),
                            "rm=1&boi=" + CommonUtils.urlEncode(orderItemSb.toString ()));

                }
                // Returns the event even when every slot was skipped and it holds no entries.
                saveLocalData(array, mapDateCreativeKey.toString());
                return event;
            }

            // Without an adSlots array, the raw response is still stored, the date map is stored
            // as empty, and null is returned.
            saveLocalData(array, "");

        } catch (Exception e) {
            Logger.logError("ssp_splash_provider", "getPreLoadCreative: ", e);
        }
        return null;
    }

    public SplashAdLoader() {
    }

    public void requestAd(@NonNull QyAdSlot adSlot, int sysSplash, @NonNull AdRequestCallback callback) {
        // Set on every call, so after any requestAd, onAdFailed no longer forwards a failure just
        // because this flag is unset.
        preRequested = true;
        // Slots without pre-request support go straight to AdProvider with the caller's callback,
        // bypassing this loader's callbacks and the local replay.
        if (!adSlot.isSupportPreRequest ()) {
            AdProvider. builder()
                    .setListener(callback)
                    .setAdSlot(adSlot)
                    .setAdType(AdType.SPLASH)
                    .setRequestCount(sysSplash)
                    .setTimeouts(slotTypes)
                    .build()
                    .startRequest();
        } else {
            String mapContentArray = AppPrefs.getInstance(AppContext.getAppContext()).getSpaString("csabr");

            if (!AppUtils.isNullOrEmpty(mapContentArray)) {
                try {
                    // Today's value, e.g. "rm=1&boi=...", replaces the whole map string, and a
                    // missing date yields empty, which falls back to "rm=1" below. If parsing
                    // fails, the raw stored string remains the extra.
                    JSONObject mapContentArrayJson = new JSONObject(mapContentArray);
                    String date = CommonUtils.formatTime(System.currentTimeMillis(), "yyyy-MM-dd");
                    mapContentArray = mapContentArrayJson.optString(date);
                } catch (JSONException e) {
                    Logger.logError("ssp_splash_provider", "requestAd: ", e);
                }
            }

            if (AppUtils.isNullOrEmpty(mapContentArray)) {
                mapContentArray = "rm=1";
            }

            this.callback = callback;

            request = AdProvider.builder()
                    .setListener(this)
                    .setAdSlot(adSlot)
                    .setAdType(AdType.SPLASH)
                    .setExtra(mapContentArray)
                    .setRequestCount(sysSplash)
                    .setTimeouts(slotTypes)
                    .build();
            request.startRequest();
        }
    }

    @Override
    public void onAdLoaded(@NonNull AdSlotGroup adSlotGroup) {
        // Only the pre-request path sets callback, so it can be null here.
        if (callback != null) {
            callback.onAdLoaded(adSlotGroup);
        }
    }

    @Override
    public void onAdFailed(int code, @NonNull String msg) {
        // 预请求返回错误码 1 时，使用本地存储的响应重新请求一次
        if ( !preRequested
                ||  requesting) {
            callback.onAdFailed(code, msg);
        } else {
            // Only code 1 replays the stored raw response ("csar"), passing a Range whose start
            // and end are set here. Any other code goes to the caller unchanged.
            if (1 == code) {
                String creativeResponse = AppPrefs.getInstance(AppContext.getAppContext()).getSpaString("csar");
                if (AppUtils.isNullOrEmpty(creativeResponse)) {
                    if (callback != null) {
                        callback.onAdFailed(code, "local data is empty");
                    }
                } else {
                    // Set before replaying, so a failure of the replay itself takes the first
                    // branch and reaches the caller.
                    requesting = true;
                    Callback.Range range = new Callback.Range();
                    range.end = 3;
                    range.start = 1380;
                    request.requestAdNoTrack(creativeResponse, range);
                }
            } else {
                callback.onAdFailed(code, msg);
            }
        }
    }

}
