package com.norvabex.sspsdk.feedback;

import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.net.Request;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Process-wide in-memory debug log of ad events, requests and reward steps. It keeps the last
 * MAX_ENTRIES lines, each cut to MAX_LENGTH characters; FeedBackActivity shows them.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class FeedbackLogger {
    private static final int MAX_ENTRIES = 200;
    private static final int MAX_LENGTH = 2048;

    private static volatile FeedbackLogger instance;

    private final LinkedList<String> entries = new LinkedList<>();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    public static FeedbackLogger getInstance() {
        if (instance == null) {
            synchronized (FeedbackLogger.class) {
                if (instance == null) {
                    instance = new FeedbackLogger();
                }
            }
        }
        return instance;
    }

    private FeedbackLogger() {
    }

    public synchronized void clear() {
        entries.clear();
    }

    public void record(Object... values) {
        append(values);
    }

    public synchronized void append(Object... values) {
        StringBuilder builder = new StringBuilder(timeFormat.format(new Date()));
        if (values != null) {
            for (Object value : values) {
                builder.append(' ').append(value);
            }
        }
        String entry = builder.length() > MAX_LENGTH ? builder.substring(0, MAX_LENGTH) : builder.toString();
        entries.addLast(entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    public void logAdEvent(AdItem ad, AdEvent event, String detail) {
        append(ad.getPosition(), event, detail);
    }

    public void logNetworkRequest(Request request, int status, long costMs) {
        append(request.getUrl(), status, costMs + "ms");
    }

    public void logRequestId(String requestId, String response) {
        append("requestId:", requestId, response);
    }

    public void logDownloadEvent(String downloadKey, AdEvent event, Map<AdDataKey, Object> extras) {
        append(downloadKey, event, extras);
    }

    /**
     * Returns a copy of the lines, oldest first.
     */
    public synchronized List<String> getEntries() {
        return new ArrayList<>(entries);
    }
}
