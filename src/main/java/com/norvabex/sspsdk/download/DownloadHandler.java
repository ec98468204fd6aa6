/*
 * Handles an APK download config by stamping it with this handler's type through setRealDt and
 * handing it to DownloadManager's toggleDownload. process always returns true, intercept always
 * returns a new empty InterceptResult, and launch always returns true whatever result it gets.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;

import com.norvabex.sspsdk.download2.DownloadManager;

public class DownloadHandler extends AbstractDownloadHandler {

    protected DownloadHandler(int handlerType) {
        super(handlerType);
    }

    @Override
    public boolean process(@NonNull ApkDownloadConfig config) {
        config.setRealDt(handlerType);
        DownloadManager.getInstance().toggleDownload(config);
        return true;
    }

    @NonNull
    @Override
    public DownloadInterceptor.InterceptResult intercept(ApkDownloadConfig config) {
        return new DownloadInterceptor.InterceptResult();
    }

    @Override
    public boolean launch(DownloadInterceptor.InterceptResult result) {
        return true;
    }

}
