package com.norvabex.sspsdk.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSession;
import com.norvabex.sspsdk.adrequest.AdConfigCache;
import com.norvabex.sspsdk.net.Callback;
import com.norvabex.sspsdk.net.HttpServer;
import com.norvabex.sspsdk.net.Request;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Pingback records: the common ReportParams fields plus the event's own fields, one JSON object
 * each. Records are built and queued on the log pool; the queue is posted as a JSON array to
 * AdConfigCache.getPingGifUrl() by a flush that the first queued record schedules, or by flushAll.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PingbackManager {
    private static final String TAG = "ssp_pingback";

    private static volatile PingbackManager instance;

    private final List<String> queue = new ArrayList<>();

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flushAll();
        }
    };

    public static PingbackManager getInstance() {
        if (instance == null) {
            synchronized (PingbackManager.class) {
                if (instance == null) {
                    instance = new PingbackManager();
                }
            }
        }
        return instance;
    }

    private PingbackManager() {
    }

    /**
     * Sends the session's "inv" parameters, once per session.
     */
    public void recordInventory(AdSession session) {
        if (session == null || session.checkAndMarkReported()) {
            return;
        }
        record(session, new HashMap<>(session.getInvParams()));
    }

    /**
     * Item and session fields kept in the download tunnel JSON under "pingback", so that download
     * pingbacks can be sent later without the AdItem.
     */
    public static JSONObject recordInventory(@NonNull AdItem ad) {
        JSONObject pingback = new JSONObject();
        AdSession session = ad.getGroupItem();
        try {
            if (session != null) {
                if (session.getPbpData() != null) {
                    for (Map.Entry<String, Object> entry : session.getPbpData().entrySet()) {
                        pingback.put(entry.getKey(), entry.getValue());
                    }
                }
                pingback.put("e", session.getServerUrl());
                pingback.put("nw", "" + session.getSequence());
            }
            for (Map.Entry<String, Object> entry : itemFields(null, ad, null).entrySet()) {
                pingback.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Logger.logError(TAG, "recordInventory(): ", e);
        }
        return pingback;
    }

    public void recordMixerEvent(EventType event, AdEventData data, Callback.Range range, AdSession session) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("t", event.value);
        fields.put("msg", data.eventId);
        fields.put("cid", data.name);
        fields.put("adt", data.adType != null ? data.adType.getTypeId() : null);
        fields.put("azid", data.extra);
        fields.put("adnc", data.detail);
        if (data.extras != null) {
            fields.putAll(data.extras);
        }
        fields.put("ct", range.start);
        fields.put("rty", range.end);
        record(session, fields);
    }

    public void recordAdEvent(EventType event, AdItem ad) {
        record(ad.getGroupItem(), itemFields(event, ad, null));
    }

    public void recordStatisticsEvent(EventType event, AdItem ad, Map<AdDataKey, Object> extras) {
        Map<String, Object> fields = itemFields(event, ad, extras);
        putKeyed(fields, extras);
        record(ad.getGroupItem(), fields);
    }

    public void recordTrackEvent(EventType event, AdItem ad, Map<AdDataKey, Object> extras) {
        recordStatisticsEvent(event, ad, extras);
    }

    public void recordCreativeEvent(EventType event, AdItem ad, Map<String, String> extras) {
        recordStateEvent(event, ad, extras);
    }

    public void recordStateEvent(EventType event, AdItem ad, Map<String, ?> extras) {
        Map<String, Object> fields = itemFields(event, ad, null);
        if (extras != null) {
            fields.putAll(extras);
        }
        record(ad.getGroupItem(), fields);
    }

    /**
     * Result of an ad network (ADN) load for the item: elapsed time, message, code and success.
     */
    public void recordAdnServerEvent(AdItem ad, long costMs, String msg, int code, boolean success) {
        Map<String, Object> fields = itemFields(null, ad, null);
        fields.put("adn", ad.getDspName());
        fields.put("ct", costMs);
        fields.put("msg", msg);
        fields.put("ec", code);
        fields.put("ok", success ? 1 : 0);
        record(ad.getGroupItem(), fields);
    }

    public void recordStatEvent(EventType event, Map<String, String> extras) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("t", event.value);
        if (extras != null) {
            fields.putAll(extras);
        }
        record(null, fields);
    }

    /**
     * Download pingback from the tunnel JSON that AdItem.buildAdTunnelData wrote: its "pingback"
     * fields plus the download extras.
     */
    public static void sendPingbackResponse(String tunnelJson, EventType event, Map<AdDataKey, Object> extras) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("t", event.value);
        try {
            JSONObject pingback = new JSONObject(tunnelJson).optJSONObject("pingback");
            if (pingback != null) {
                for (Iterator<String> it = pingback.keys(); it.hasNext(); ) {
                    String key = it.next();
                    fields.put(key, pingback.opt(key));
                }
            }
        } catch (Exception e) {
            Logger.logError(TAG, "sendPingbackResponse(): ", e);
        }
        putKeyed(fields, extras);
        getInstance().record(null, fields);
    }

    /**
     * Posts every queued record in one request.
     */
    public void flushAll() {
        String body;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            body = "[" + TextUtils.join(",", queue) + "]";
            queue.clear();
        }
        Request request = new Request.Builder().setHttpMethod("POST").setUrl(AdConfigCache.getPingGifUrl())
                .setBody(body).setContentType("application/json; charset=UTF-8").build();
        HttpServer.getInstance().sendRequest(request);
    }

    /**
     * Fields read from the item when the event happens. The session's pingback path parameters
     * are those of the tracking URL in extras, else of the item's tracking key.
     */
    @NonNull
    private static Map<String, Object> itemFields(EventType event, AdItem ad, Map<AdDataKey, Object> extras) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (event != null) {
            fields.put("t", event.value);
            String statParam = ad.buildStatParam(event);
            if (!TextUtils.isEmpty(statParam)) {
                fields.put("stp", statParam);
            }
        }
        fields.put("tk", ad.getTrackingKey());
        fields.put("gtk", ad.getGroupTrackingKey());
        fields.put("sti", ad.getSspTrackingInfo());
        AdSession session = ad.getGroupItem();
        if (session != null) {
            Object url = extras != null ? extras.get(AdDataKey.KEY_TRACKING_URL) : null;
            fields.putAll(session.getPbpParams(url != null ? String.valueOf(url) : ad.getTrackingKey()));
            fields.put("ext", session.getExtraParams());
        }
        return fields;
    }

    /**
     * AdDataKey keys become lower-case names without "KEY_", e.g. KEY_TRACKING_URL: tracking_url.
     */
    private static void putKeyed(Map<String, Object> fields, Map<AdDataKey, Object> extras) {
        if (extras == null) {
            return;
        }
        for (Map.Entry<AdDataKey, Object> entry : extras.entrySet()) {
            fields.put(entry.getKey().name().substring(4).toLowerCase(), entry.getValue());
        }
    }

    private void record(final AdSession session, final Map<String, Object> fields) {
        ThreadPools.logPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONStringer stringer = new JSONStringer();
                try {
                    stringer.object();
                    new ReportParams(session).writeJson(stringer);
                    for (Map.Entry<String, Object> entry : fields.entrySet()) {
                        if (entry.getValue() != null) {
                            stringer.key(entry.getKey()).value(entry.getValue());
                        }
                    }
                    stringer.endObject();
                } catch (Exception e) {
                    Logger.logError(TAG, "record(): ", e);
                    return;
                }
                boolean first;
                synchronized (queue) {
                    first = queue.isEmpty();
                    queue.add(stringer.toString());
                }
                if (first) {
                    ThreadPools.logPool().execute(flushTask);
                }
            }
        });
    }
}
