/*
 * Keeps the third-party tracking URLs from an ad object, keyed by event name, and turns them into
 * URLs ready to send. The constructor collects impression and click lists from their
 * thirdPartyTracking arrays and merges eventTracking entries into the same map by event name.
 * getTrackingUrls fills macros through TrackingUrlBuilder and signs each URL with signQilinUrl,
 * adding extra parameters to URLs that the session marks with isQxt. getWaterfallUrls only fills
 * the price and eti fields.
 */
package com.norvabex.sspsdk.ad.item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.norvabex.sspsdk.tracking.TrackingEvent;
import com.norvabex.sspsdk.util.CommonUtils;

class TrackingEventMap implements TrackingProvider {
    private final Map<String, List<String>> trackingMap = new HashMap<>();

    TrackingEventMap(JSONObject adObject) {
        // 解析曝光上报
        List<String> impression = parseUrlList(adObject.optJSONObject("impressionTracking"));
        if (impression != null) {
            trackingMap.put(TrackingEvent.TRACKING_IMPRESSION.getName(), impression);
        }
        // 解析点击上报
        List<String> click = parseUrlList(adObject.optJSONObject("clickTracking"));
        if (click != null) {
            trackingMap.put(TrackingEvent.TRACKING_CLICK.getName(), click);
        }
        // 解析自定义事件上报
        JSONArray tracking = adObject.optJSONArray("eventTracking");
        if (tracking == null) {
            return;
        }
        // An eventTracking entry whose event name is already present, including the impression or
        // click name, appends to the existing list instead of replacing it.
        for (int i = 0, s = tracking.length(); i < s; i++) {
            JSONObject obj = tracking.optJSONObject(i);
            JSONArray urls = obj.optJSONArray("tracking");
            if (urls != null) {
                List<String> list = new ArrayList<>();
                for (int j = 0, k = urls.length(); j < k; j++) {
                    list.add(urls.optString(j));
                }
                String event = obj.optString("event");
                List<String> exist = trackingMap.get(event);
                if (exist == null) {
                    trackingMap.put(event, list);
                } else {
                    exist.addAll(list);
                }
            }
        }
    }

    private List<String> parseUrlList(JSONObject tracking) {
        if (tracking == null) {
            return null;
        }
        JSONArray array = tracking.optJSONArray("thirdPartyTracking");
        // Returns null rather than an empty list, so the constructor registers nothing for that
        // event.
        if (array == null || array.length() == 0) {
            return null;
        }
        List<String> urls = new ArrayList<>(array.length());
        for (int i = 0, s = array.length(); i < s; i++) {
            urls.add(array.optString(i));
        }
        return urls;
    }

    @Override
    public List<String> getTrackingUrls(TrackingEvent event, AdItem adItem) {
        List<String> sourceUrls = trackingMap.get(event.getName());
        if (sourceUrls == null) {
            return null;
        }
        List<String> trackingUrls = new ArrayList<>();
        for (String sourceUrl : sourceUrls) {
            AdSession slot = adItem.getGroupItem();
            // The whole URL serves as the ad key for the session's prefix lookup in the path
            // config.
            boolean exSdk = slot != null && slot.isQxt(sourceUrl);
            final boolean qxt = exSdk;
            // For a non-qxt click URL, once a billing click limit is set and the click count
            // exceeds it, the loop stops, dropping this URL and every later one. Example: with a
            // limit of 2, a click count of 3 breaks, while a count of 2 still sends.
            if (!qxt && TrackingEvent.TRACKING_CLICK == event) {
                int clickTimes = adItem.getBillingClickTimes();
                int clickCount = adItem.getClickCount();
                if (clickTimes > 0 && clickTimes < clickCount) {
                    break;
                }
            }
            String url = TrackingUrlBuilder.replaceMacros(event, sourceUrl, adItem, slot);
            String finalUrl = url;
            // Only qxt URLs get the eti extras appended; every URL is then signed.
            if (qxt) {
                finalUrl = TrackingUrlBuilder.appendExtraParams(finalUrl, event, adItem);
            }
            finalUrl = TrackingUrlBuilder.signQilinUrl(finalUrl);
            trackingUrls.add(finalUrl);
        }
        return trackingUrls;
    }

    @Override
    public List<String> getWaterfallUrls(TrackingEvent event, AdItem adItem) {
        List<String> sourceUrls = trackingMap.get(event.getName());
        if (sourceUrls == null || sourceUrls.isEmpty()) {
            return null;
        }
        AdSession adSlot = adItem.getGroupItem();
        // Without a session, the stored URLs are returned unchanged.
        if (adSlot == null) {
            return sourceUrls;
        }
        for (int i = 0; i < sourceUrls.size(); i++) {
            String url = sourceUrls.get(i);
            if (adSlot.isQxt(url)) {
                String result = url;
                if (adItem.getPriceValue() != null && adItem.getPriceValue() > 0) {
                    result = url.replace("SETTLEMENT_WATERFALL",
                            CommonUtils.urlEncode(CommonUtils.base64Encode(adItem.getPriceValue() + "")));
                }
                if (!adItem.isMiniDrama()) {
                    result = CommonUtils.appendQueryParam(result, "eti=" + CommonUtils.urlEncode(adItem.getTrackingExtInfo()) + "__CUPID_ETI__");
                }
                // The rewritten URL replaces the stored entry and the stored list itself is
                // returned, so later calls for this event start from the rewritten URLs.
                sourceUrls.set(i, result);
            }
        }
        return sourceUrls;
    }
}
