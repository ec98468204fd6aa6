package com.norvabex.sspsdk.net;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.component.webview.AppUtils;

import java.util.Map;

/**
 * Instances come only from Builder. The setters below change a Request after it is built.
 */
public class Request {

    String url;// http or https url
    String httpMethod;// GET or POST
    String responseKey;// decrypts an encrypted response
    byte[] body;// The data (body) to POST, utf-8 encoded
    String contentType = "application/x-www-form-urlencoded; charset=UTF-8";
    boolean compressed = false;
    /**
      The callback to notify caller networking result when done.
     */
    Callback callback;
    int[] timeouts;
    boolean encrypted = false;
    Map<String, String> headers;
    /**
     * Starts at 0 and is not taken from the Builder.
     */
    int retryCount = 0;
    // hash code of the url.
    int urlHashCode = 0;
    /* url and body default setting. */
    private Request(Builder builder) {
        url = builder.url;
        // Builder url defaults to "" and setUrl ignores null, so this never hashes null. An unset
        // url gives 0.
        urlHashCode = builder.url.hashCode();
        httpMethod = builder.httpMethod;
        callback = builder.callback;
        body = builder.body;
        timeouts = builder.timeouts;
        // The Builder value always overwrites the field default above, so setContentType(null) on
        // the Builder leaves this null.
        contentType = builder.contentType;
        compressed = builder.compressed;
        encrypted = builder.encrypted;
        responseKey = builder.responseKey;
        headers = builder.headers;
    }

    /**
     * Return configured url.
     *
     * @return {@link String} url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Return configured body.
     *
     * @return {@link byte[]} body.
     */
    public byte[] getBody() {
        return body;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Set request content type.
     *
     * @param contentType the encoding types.
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Set request HTTP method.
     *
     * @param httpMethod GET or POST.
     */
    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * Set request headers.
     *
     * @param headers Headers map.
     */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Reset request body.
     *
     * @param body the request body.
     */
    public void setBody(@NonNull byte[] body) {
        // Replaces the bytes as given. contentType is left unchanged, so set it to match.
        this.body = body;
    }

    /**
     * Builder Class to be used for build new Request.
     */
    public static final class Builder {
        private String url = "";// http or https url
        private String httpMethod;
        private Callback callback;// The callback to notify caller networking result when done.
        private byte[] body;//post data
        private int[] timeouts;
        private String contentType = "application/x-www-form-urlencoded; charset=UTF-8";
        private boolean compressed = false;
        private boolean encrypted = false;
        /**
         * No default; stays null unless setMethod is called.
         */
        private String responseKey;
        private Map<String, String> headers;

        public Builder() {
        }

        public Request build() {
            return new Request(this);
        }

        /**
         * Set request url.
         *
         * @param url the url string.
         * @return {@link Builder}.
         */
        public Builder setUrl(String url) {
            // A null argument keeps the earlier url, so url is "" rather than null when never set.
            if (url != null) {
                this.url = url;
            }
            return this;
        }

        /**
         * Set request HTTP method.
         *
         * @param httpMethod GET or POST.
         * @return {@link Builder}.
         */
        public Builder setHttpMethod(String httpMethod) {
            this.httpMethod = httpMethod;
            return this;
        }

        /**
         * The callback to notify caller networking result when done.
         *
         * @param callback the callback to notify when done.
         * @return {@link Builder}.
         */
        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The data (body) to POST.
         *
         * @param data The post data.
         * @return {@link Builder}.
         */
        public Builder setBody(String data) {
            // The Builder takes only String bodies. Raw bytes need Request.setBody after build.
            this.body = AppUtils.toUtf8Bytes(data);
            return this;
        }

        /**
         * The timeout of each attempt, in milliseconds; one attempt per entry.
         *
         * @param timeouts the attempts' timeouts.
         * @return {@link Builder}.
         */
        public Builder setTimeouts(int[] timeouts) {
            this.timeouts = timeouts;
            return this;
        }

        /**
         * Set request content type.
         *
         * @param contentType the content type.
         * @return {@link Builder}.
         */
        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        /**
         * Set request {@code encrypted} flag: the response is decrypted with the response key.
         *
         * @param encrypted the flag value.
         * @return {@link Builder}
         */
        public Builder setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        /**
         * Set the key that decrypts an encrypted response.
         *
         * @param responseKey {@link String} the key.
         * @return {@link Builder}.
         */
        public Builder setResponseKey(String responseKey) {
            this.responseKey = responseKey;
            return this;
        }

        /**
         * Set request headers.
         *
         * @param headers Headers map.
         * @return {@link Builder}.
         */
        public Builder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

    }

}
