package com.norvabex.sspsdk.ad.item;

import com.norvabex.sspsdk.tracking.TrackingEvent;

import java.util.List;

/**
 * Tracking URLs of one category ("cupidTracking", "adxTracking", "qilinTracking", "thirdParty")
 * of an ad. Null means the category sends nothing for the event.
 */
interface TrackingProvider {
    /**
     * URLs to send now, macros replaced and signed.
     */
    List<String> getTrackingUrls(TrackingEvent event, AdItem adItem);

    /**
     * Unsigned URLs for the download tunnel JSON, carrying the __CUPID_ETI__ marker where the
     * category uses it.
     */
    List<String> getWaterfallUrls(TrackingEvent event, AdItem adItem);
}
