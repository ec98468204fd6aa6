/*
 * Contract for download handlers: intercept builds a result describing a download, launch acts on
 * such a result, and process handles a config and may throw IllegalStateException.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;

public interface DownloadInterceptor {

    @NonNull
    DownloadInterceptor.InterceptResult intercept(ApkDownloadConfig config);

    boolean launch(DownloadInterceptor.InterceptResult result);

    boolean process(@NonNull ApkDownloadConfig config) throws IllegalStateException;

    /**
     * Plain holder for intercept's outcome; every field stays at its Java default until a handler
     * sets it.
     */
    class InterceptResult {
        public boolean success;
        public String fileName;
        public String filePath;
        public String url;
        public String contentType;
    }
}
