/*
 * Delegate that creates one DownloadTask per controller and forwards start, pause, cancel and the
 * status and percent queries to it.
 */
package com.norvabex.sspsdk.download;

import android.content.Context;
import android.support.annotation.RestrictTo;

/**
 * 下载控制代理类
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DownloadController {

    private DownloadTask engine = null;

    /**
     * The task is prepared with the config and reporter during construction, before any start call
     * can reach it.
     */
    public DownloadController(Context ctx, ApkDownloadConfig config, DownloadReporter downloadReporter) {
        engine = new DownloadTask(ctx);
        engine.prepare(config, downloadReporter);
    }

    public void start() {
        engine.start();
    }

    public void pause() {
        engine.pause();
    }

    public void cancel() {
        engine.cancel();
    }

    public int getProgress() {
        return engine.getStatus();
    }

    public boolean isDownloading() {
        return engine.isPrepared();
    }

    public int getStatus() {
        return engine.getStatus();
    }

    public int getProgressPercent() {
        return engine.getProgressPercent();
    }
}
