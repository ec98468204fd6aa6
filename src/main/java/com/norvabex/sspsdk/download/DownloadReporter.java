/*
 * Reporting hooks for download events, each keyed by a download key, source URL and destination
 * path, covering ratio, start, byte progress, speed and error messages.
 */
package com.norvabex.sspsdk.download;

public interface DownloadReporter {

    void reportRatio(String downloadKey, String url, String dstPath, float ratio);

    void reportStart(String downloadKey, String url, String dstPath);

    void reportProgress(String downloadKey, String url, String dstPath,
                                 long downloadedBytes, long totalBytes);

    void reportSpeed(String downloadKey, String url, String dstPath, long downloadedBytes,
                              float speed, float progress);

    void reportError(String downloadKey, String url, String dstPath, String msg);

}
