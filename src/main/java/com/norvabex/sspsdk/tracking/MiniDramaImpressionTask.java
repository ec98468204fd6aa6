package com.norvabex.sspsdk.tracking;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.net.HttpServer;
import com.norvabex.sspsdk.net.Request;

/**
 * Sends the transparent impression URL ("transparentEventUrls".impression) of a mini drama ad.
 */
class MiniDramaImpressionTask implements Runnable {
    private final AdItem adItem;

    MiniDramaImpressionTask(AdItem adItem) {
        this.adItem = adItem;
    }

    @Override
    public void run() {
        Object url = adItem.getTrackingUrl(TrackingEvent.TRACKING_IMPRESSION);
        if (url instanceof String && !((String) url).isEmpty()) {
            Request request = new Request.Builder().setHttpMethod("GET").setUrl((String) url)
                    .setTimeouts(adItem.getTrackingTimeouts()).build();
            HttpServer.getInstance().sendRequest(request);
        }
    }
}
