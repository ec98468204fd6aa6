/*
 * A TrackingUrlBuilder variant whose URLs fall back to the configured etx URL when the response
 * gave none, and are signed with the adx scheme. It reuses the base parameter set but skips the
 * click and impression extras that the base getTrackingUrls adds.
 */
package com.norvabex.sspsdk.ad.item;

import android.text.TextUtils;

import com.norvabex.sspsdk.adrequest.AdConfigCache;
import com.norvabex.sspsdk.tracking.TrackingEvent;

import java.util.List;
import java.util.Map;

class ImpressionUrlBuilder extends TrackingUrlBuilder {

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
            baseUrl = AdConfigCache.getEtxUrl();
        } else {
            baseUrl = this.baseUrl;
        }
        // A base without "?" gets one appended, so the query string that follows starts a query.
        if (!baseUrl.contains("?")) {
            baseUrl += "?";
        }
        return baseUrl;
    }

    @Override
    String encodeUrl(String baseUrl) {
        return signAdxUrl(baseUrl);
    }
}
