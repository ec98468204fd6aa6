/*
 * A TrackingUrlBuilder variant created for the qilin tracking key. Its parameters are only the
 * response's common and per-event values plus the event code; its base URL falls back to the DSP
 * track URL, and its URLs are signed by signQilinUrl.
 */
package com.norvabex.sspsdk.ad.item;

import android.text.TextUtils;

import com.norvabex.sspsdk.adrequest.AdConfigCache;
import com.norvabex.sspsdk.tracking.TrackingEvent;

import java.util.List;
import java.util.Map;

class ReportUrlBuilder extends TrackingUrlBuilder {

    @Override
    public List<String> getTrackingUrls(TrackingEvent event, AdItem adItem) {
        Map<String, Object> params = buildParams(event, adItem);
        if (params == null || params.isEmpty()) {
            return null;
        }
        return buildUrls(event, adItem, params);
    }

    @Override
    String getBaseUrl() {
        String baseUrl;
        if (TextUtils.isEmpty(this.baseUrl)) {
            baseUrl = AdConfigCache.getDspTrackUrl();
        } else {
            baseUrl = this.baseUrl;
        }
        if (!baseUrl.contains("?")) {
            baseUrl += "?";
        }
        return baseUrl;
    }

    @Override
    Map<String, Object> buildParams(TrackingEvent event, AdItem adItem) {
        // Unlike the base buildParams, this adds no version, server URL or st fields. It returns
        // null when the event is not in the allowed set.
        Map<String, Object> params = super.collectParams(event);
        if (params == null || params.isEmpty()) {
            return null;
        }
        params.put("a", event.getCode());
        return params;
    }

    @Override
    String encodeUrl(String baseUrl) {
        return signQilinUrl(baseUrl);
    }
}
