/*
 * Turns the outcome of one tracking GET into pingback events. TrackingManager builds one instance
 * per URL, holding the ad, the URL, its category and the event. The HTTP layer then calls the body
 * overload on a response or the error-code overload on failure. Both overloads fill the same
 * report map from the URL and the request Range, then pick an event by category. Third-party URLs
 * are split further: reward (awd) URLs report a state event and the rest report a tracking event.
 */
package com.norvabex.sspsdk.tracking;

import static com.norvabex.sspsdk.type.AdDataKey.KEY_REQUEST_COUNT;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_REQUEST_DURATION;
import static com.norvabex.sspsdk.type.AdDataKey.KEY_TRACKING_URL;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSession;
import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.net.Callback;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.util.CommonUtils;

/**
 * 打点请求回调
 * */
class TrackingCallback implements Callback {
    /**
     * Ad whose group item decides how third-party URLs are classified and whose verify flag turns
     * on feedback logging.
     */
    final AdItem ad;

    /** 打点地址 */
    final String trackingUrl;

    /** 打点地址类型 */
    final String category;

    /** 打点事件 */
    final TrackingEvent event;

    final TrackingManager sender;

    TrackingCallback(TrackingManager sender, AdItem ad, String url, String category, TrackingEvent event) {
        this.sender = sender;
        this.ad = ad;
        this.trackingUrl = url;
        this.category = category;
        this.event = event;
    }

    /**
     * Response path: a body counts as success only when, lower-cased, it contains "ok", so both
     * "OK" and "token" pass. A category other than the three handled here records nothing, and
     * that includes qilinTracking, which TrackingManager also sends.
     */
    @Override
    public void onResult(String body, Range range) {
        ad.getPosition();
        Map<AdDataKey, Object> reportData = new HashMap<>(4);
        reportData.put(KEY_TRACKING_URL, trackingUrl);
        // The Range end goes under the request-count key and its start under the request-duration
        // key; the failure path fills the same three keys.
        reportData.put(KEY_REQUEST_COUNT, range.end);
        reportData.put(KEY_REQUEST_DURATION, range.start);
        if ("cupidTracking".equals(category)) {
            if (body.toLowerCase().contains("ok")) {
                PingbackManager.getInstance().recordTrackEvent(EventType.TRACKING_SUCCESS, ad, reportData);
            } else {
                PingbackManager.getInstance().recordTrackEvent(EventType.TRACKING_PARAM_ERROR, ad, reportData);
            }
        } else if ("thirdParty".equals(category)) {
            AdSession gq = ad.getGroupItem();
            // A URL is tested as qxt first and as a reward URL only when it is not qxt, so a URL
            // matching both is treated as qxt; a null group makes both false.
            boolean isQxtUrl = gq != null && gq.isQxt(trackingUrl);
            boolean isAwd = false;
            if (!isQxtUrl && gq != null) {
                isAwd = gq.isAwd(trackingUrl);
            }

            if (ad.getVerifyByServer() == 1) {
                FeedbackLogger.getInstance().append(ad.getPosition(), "sent success", trackingUrl);
            }
            if (isAwd) {
                Map<String, Object> extInfo = new HashMap<>(2);
                // 解析奖励回调返回的code
                String code;
                if (body == null) {
                    code = "null";
                } else {
                    try {
                        // optString gives an empty string when the body has no code field, which
                        // then counts as failure; a body that is not a JSON object becomes
                        // jsonError.
                        code = new JSONObject(body).optString("code");
                    } catch (Exception e) {
                        code = "jsonError";
                    }
                }
                Uri.parse(trackingUrl);
                // Only A00000 and 0 count as success. For TRACKING_INCENTIVETASK (code 27), a body
                // {"code":"0"} gives extCustom type:fe_awd;s:1;tt:27. A body {"code":"E1"} gives
                // s:0 plus errMsg errCode:E1;errMsg: followed by the URL-encoded body.
                if (!"A00000".equals(code) && !"0".equals(code)) {
                    extInfo.put("extCustom", "type:fe_awd;s:0;tt:" + event.getCode());
                    extInfo.put("errMsg", "errCode:" + code + ";errMsg:" + CommonUtils.urlEncode(body));
                } else {
                    extInfo.put("extCustom", "type:fe_awd;s:1;tt:" + event.getCode());
                }
                PingbackManager.getInstance().recordStateEvent(EventType.ST_SEND_REWARD_STATE, ad, extInfo);
            } else if (isQxtUrl && !body.toLowerCase().contains("ok")) {
                PingbackManager.getInstance().recordTrackEvent(EventType.QXT_TRACKING_PARAM_ERROR, ad, reportData);
            } else {
                PingbackManager.getInstance().recordTrackEvent(EventType.QXT_TRACKING_SUCCESS, ad, reportData);
            }
        } else if ("adxTracking".equals(category)) {
            // ok or oK, both are ok for url of adx.
            if (body.toLowerCase().contains("ok")) {
                PingbackManager.getInstance().recordTrackEvent(EventType.ADX_TRACKING_SUCCESS, ad, reportData);
            } else {
                PingbackManager.getInstance().recordTrackEvent(EventType.ADX_TRACKING_PARAM_ERROR, ad, reportData);
            }
        }
    }

    /**
     * HTTP回调-失败
     * */
    @Override
    public void onResult(int errorCode, Range range) {
        ad.getPosition();
        Map<AdDataKey, Object> reportData = new HashMap<>(4);
        reportData.put(KEY_REQUEST_COUNT, range.end);
        reportData.put(KEY_REQUEST_DURATION, range.start);
        reportData.put(KEY_TRACKING_URL, trackingUrl);

        // -4: 请求超时
        if ("cupidTracking".equals(category)) {
            if (errorCode == -4) {
                PingbackManager.getInstance().recordTrackEvent(EventType.TRACKING_TIMEOUT, ad, reportData);
            } else {
                PingbackManager.getInstance().recordTrackEvent(EventType.TRACKING_HTTP_ERROR, ad, reportData);
            }
        } else if ("thirdParty".equals(category)) {
            AdSession gq = ad.getGroupItem();
            // Unlike the response path, this reward check does not exclude qxt URLs, and any
            // reward URL failure is reported as s:0 with only the error code.
            boolean isAwd = gq != null && gq.isAwd(trackingUrl);
            if (ad.getVerifyByServer() == 1) {
                FeedbackLogger.getInstance().append(ad.getPosition(), "sent error", errorCode, trackingUrl);
            }
            if (isAwd) {
                Map<String, Object> extInfo = new HashMap<>();
                Uri.parse(trackingUrl);
                extInfo.put("extCustom", "type:fe_awd;s:0;tt:" + event.getCode());
                extInfo.put("errMsg", "errCode:" + errorCode);
                PingbackManager.getInstance().recordStateEvent(EventType.ST_SEND_REWARD_STATE, ad, extInfo);
            } else {
                if (errorCode == -4) {
                    PingbackManager.getInstance().recordTrackEvent(EventType.QXT_TRACKING_TIMEOUT, ad, reportData);
                } else {
                    PingbackManager.getInstance().recordTrackEvent(EventType.QXT_TRACKING_HTTP_ERROR, ad, reportData);
                }
            }
        } else if ("adxTracking".equals(category)) {
            if (errorCode == -4) {
                PingbackManager.getInstance().recordTrackEvent(EventType.ADX_TRACKING_TIMEOUT, ad, reportData);
            } else {
                PingbackManager.getInstance().recordTrackEvent(EventType.ADX_TRACKING_HTTP_ERROR, ad, reportData);
            }
        }
    }
}
