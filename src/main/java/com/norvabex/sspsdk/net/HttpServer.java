/*
 * Runs requests on background pools, retrying each with the timeouts it lists, and reports the
 * outcome to the request's callback. sendRequest and sendRequestUrgent differ only in the pool
 * used; both go through executeWithFallback, which picks an HTTP or HTTPS connection per attempt
 * and logs each attempt's code and duration. fetchString instead posts a multipart form once
 * through MultipartPoster. notifyCallback is the one path to callers: type 1 delivers a body, any
 * other type an error code.
 */
package com.norvabex.sspsdk.net;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.feedback.FeedbackLogger;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class HttpServer {
    /**
     * Used when a request lists no timeouts: two attempts of 10000 ms each.
     */
    private static final int[] DEFAULT_TIMEOUTS_MS = {10000, 10000};

    private static volatile HttpServer instance;

    /**
     * Double-checked locking; the volatile field lets other threads see a fully built instance.
     */
    public static HttpServer getInstance() {
        if (instance == null) {
            synchronized (HttpServer.class) {
                if (instance == null) {
                    instance = new HttpServer();
                }
            }
        }
        return instance;
    }

    private HttpServer() {
    }

    /**
     * Posts the form to the url on the network pool and reports the result to the callback.
     *
     * @param url      Request url.
     * @param form     Form to post.
     * @param callback Receives the response or the error code.
     */
    public void fetchString(final String url, final MultipartForm form, final Callback callback) {
        ThreadPools.networkPool().execute(new Runnable() {
            @Override
            public void run() {
                long s = System.currentTimeMillis();
                MultipartPoster poster = new MultipartPoster();
                String response = poster.postMultipart(url, form);
                int code = poster.errorCode;
                // Only exactly 200 counts as success here, while executeWithFallback also accepts
                // 206; the last argument reports a single attempt.
                if (code == 200) {
                    notifyCallback(1, callback, response, System.currentTimeMillis() - s, code, 1);
                } else {
                    notifyCallback(2, callback, "", System.currentTimeMillis() - s, code, 1);

                }
            }
        });
    }

    public void sendRequest(@NonNull final Request request) {
        ThreadPools.networkPool().execute(new Runnable() {
            @Override
            public void run() {
                executeWithFallback(HttpServer.this, request);
            }
        });
    }

    /**
     * Same work as sendRequest, queued on the callback pool instead of the network pool.
     */
    public void sendRequestUrgent(@NonNull final Request request) {
        ThreadPools.callbackPool().execute(new Runnable() {
            @Override
            public void run() {
                executeWithFallback(HttpServer.this, request);
            }
        });
    }

    // Tries the request once per timeout entry until it gets a 200 or 206 response.
    static void executeWithFallback(HttpServer server, Request request) {
        if (server == null) {
            throw new NullPointerException();
        }
        try {
            String requestURL = request.url;
            // retryCount doubles as the attempt index and is reset, so a reused Request runs its
            // full set of attempts again.
            request.retryCount = 0;

            int[] timeouts = request.timeouts;
            if (timeouts == null || timeouts.length == 0) {
                timeouts = DEFAULT_TIMEOUTS_MS;
            }

            String response;
            int responseCode = -1;
            while (request.retryCount < timeouts.length) {
                long startTime = System.currentTimeMillis();
                AbstractHttpConnection httpConnection;
                // The scheme test is case-sensitive, and a new connection object is built for each
                // attempt since each holds one opened connection.
                if (requestURL.startsWith("https:")) {
                    httpConnection = new HttpsConnection(requestURL);
                } else {
                    httpConnection = new HttpConnection(requestURL);
                }
                // With timeouts {3000, 8000}, attempt 0 waits up to 3000 ms and attempt 1 up to
                // 8000 ms; a 500 then a 200 reports success with retryCount 1.
                int timeout = timeouts[request.retryCount];
                response = httpConnection.performRequest(request, timeout);
                responseCode = httpConnection.statusCode;
                long consumeMs = System.currentTimeMillis() - startTime;

                FeedbackLogger.getInstance().logNetworkRequest(request, responseCode, consumeMs);
                // Success passes code 0 to the callback, not the HTTP code.
                if (responseCode == 200 || responseCode == 206) {
                    if (request.encrypted) {
                        // Encrypted responses are decoded with the request's responseKey before
                        // delivery.
                        response = CommonUtils.decryptXorBase64(response, request.responseKey, 20);
                    }
                    notifyCallback(1, request.callback, response, consumeMs, 0, request.retryCount);
                    return;
                }
                ++request.retryCount;
                // Failure is reported once, after the last attempt, with that attempt's code, e.g.
                // -4 after a timeout; retryCount then equals the attempt count.
                if (request.retryCount == timeouts.length) {
                    notifyCallback(2, request.callback, null, consumeMs, responseCode, request.retryCount);
                }
            }
        } catch (Throwable e) {
            Logger.logError("ssp_HTTPServer", "executeRequestInExecutor: ", e);
            // Any throw, such as a null url, ends the attempts and reports code -1 with elapsed
            // time 0.
            notifyCallback(2, request.callback, null, 0, -1, request.retryCount);
        }
    }

    private static void notifyCallback(int type,
                                       final Callback callback, final String data,
                                       final long time, final int code, final int retryCount) {
        if (callback != null) {
            try {
                Callback.Range range = new Callback.Range();
                // start carries the elapsed milliseconds cast to int, and end carries the retry
                // count.
                range.start = (int) time;
                range.end = retryCount;
                if (type == 1) {
                    callback.onResult(data, range);
                } else {
                    callback.onResult(code, range);
                }
            } catch (Throwable e) {
                // Callback exceptions are logged here so they do not escape into the pool thread.
                Logger.logError("ssp_HTTPServer", "callback: ", e);
            }
        }
    }
}
