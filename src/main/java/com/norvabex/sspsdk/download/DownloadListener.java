/*
 * Callbacks that report whether a download request ended in success or failure.
 */
package com.norvabex.sspsdk.download;

public interface DownloadListener {

    void onSuccess(DownloadRequest request);

    void onFailure(DownloadRequest request);
}
