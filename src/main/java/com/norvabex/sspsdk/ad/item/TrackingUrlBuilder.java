package com.norvabex.sspsdk.ad.item;

import android.text.TextUtils;

import com.norvabex.sspsdk.adrequest.AdConfigCache;
import com.norvabex.sspsdk.ad.tracking.TrackingEvent;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds tracking URLs from common params merged with per-event params. Only events whose code is
 * in allowedEvents produce a URL; others give null.
 */
class TrackingUrlBuilder implements TrackingProvider {
    protected final Set<String> allowedEvents = new HashSet<>();
    protected String baseUrl;
    protected Map<String, Map<String, Object>> eventParams;
    protected Map<String, Object> commonParams;

    @Override
    public List<String> getTrackingUrls(TrackingEvent event, AdItem adItem) {
        Map<String, Object> params = buildParams(event, adItem);
        if (params == null || params.isEmpty()) {
            return null;
        }
        // Clicks always carry the click count. Billing click times are sent only when positive.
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
        // The marker is appended after encoding, so "__CUPID_ETI__" stays literal in the URL.
        if (!adItem.isMiniDrama()) {
            params.put("eti", CommonUtils.urlEncode(adItem.getTrackingExtInfo()) + "__CUPID_ETI__");
        }
        final List<String> urlList = new ArrayList<>(1);
        String baseUrl = getBaseUrl();
        final String urlString = baseUrl + CommonUtils.buildQuery(params, false);
        String result = urlString;
        // Replaced only for a positive price; otherwise the placeholder stays in the URL. The
        // price is base64-encoded and then URL-encoded so that '+', '/' and '=' survive in the
        // query.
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
        // A base URL that already contains "?" is used as is, and the built query is appended
        // straight after it.
        if (!baseUrl.contains("?")) {
            baseUrl += "?";
        }
        return baseUrl;
    }

    Map<String, Object> collectParams(TrackingEvent event) {
        Set<String> events = this.allowedEvents;
        Map<String, Object> baseParams = this.commonParams;
        // Null means no URL for this event: it is not allowed, or there are no common params.
        if (events == null || baseParams == null || !events.contains(event.getCode())) {
            return null;
        }
        // Copy, so per-event values never alter the shared common map. On a key clash the
        // per-event value wins.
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
        // Put after the collected params, so these fixed keys override any same-named server
        // params.
        params.put("a", event.getCode());
        params.put("cv", DeviceInfo.getInstance().getAppVersionName());
        params.put("sv", "1.16.001");
        AdSession session = adItem.getGroupItem();
        if (session != null) {
            params.put("r", session.getServerUrl());
        }
        params.put("st", 0);
        return params;
    }

    List<String> buildUrls(TrackingEvent event, AdItem adItem, Map<String, Object> params) {
        String baseUrl = getBaseUrl();
        // Macros are replaced, then extras appended, then the URL is signed, so the signature
        // covers the final URL.
        String urlResult = TrackingUrlBuilder2.replaceMacros(event, baseUrl + CommonUtils.buildQuery(params, false), adItem, adItem.getGroupItem());
        urlResult = TrackingUrlBuilder2.appendExtraParams(urlResult, event, adItem);
        urlResult = encodeUrl(urlResult);
        List<String> trackingUrls = new ArrayList<>(1);
        trackingUrls.add(urlResult);
        return trackingUrls;
    }

    String encodeUrl(String baseUrl) {
        return TrackingUrlBuilder2.signCupidUrl(baseUrl);
    }
}
