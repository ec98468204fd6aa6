/*
 * Handles the result of a preload download. Html packages are unpacked on the network thread pool,
 * and any other file is registered with the cache for its type.
 */
package com.norvabex.sspsdk.media.cache;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.download.DownloadListener;
import com.norvabex.sspsdk.download.DownloadRequest;
import com.norvabex.sspsdk.thread.ThreadPools;

import java.io.File;

class DownloadCallback implements DownloadListener {
    private String url;
    private String type;

    DownloadCallback(long seq, String url, String type) {
        this.url = url;
        this.type = type;
    }

    @Override
    public void onSuccess(DownloadRequest request) {
        // No file was written, so there is nothing to unpack or register.
        if (request.getFilePath() == null) {
            return;
        }
        if ("html".equals(type)) {
            String filePath = request.getFilePath();
            ThreadPools.networkPool().execute(new SplashUnzipTask(filePath));
        } else {
            // A missing type is filed under the image cache, matching the image directory that
            // preload picks for such downloads.
            MediaCacheManager.getInstance().addFile(new File(request.getFilePath()),
                    AppUtils.isNullOrEmpty(type) ? "image" : type);
        }
    }

    @Override
    public void onFailure(DownloadRequest request) {

    }
}
