package com.norvabex.sspsdk.download2;

/**
 * 下载状态类，用于表示当前下载的进度和状态码。
 */
public class DownloadStatus {
    private int code;
    private float progress;
    private String apkName;

    public DownloadStatus(int code, float progress, String apkName) {
        this.code = code;
        this.progress = progress;
        this.apkName = apkName;
    }

    /**
     * This constructor leaves apkName null. Only statuses built with the three-argument
     * constructor, or given a name through setApkName, carry one into the notification intent.
     */
    public DownloadStatus(int code, float progress) {
        this.code = code;
        this.progress = progress;
    }

    // DownloadStatus content. code means the status code. 0 means no download task. 1 means downloading.
    // 2 means paused. 5 means download completed. 6 means download error. 7 means app is already installed.
    // 3 and 7 clear the download notification.
    public int getCode() {
        return code;
    }

    public float getProgress() {
        return progress;
    }

    public String getApkName() {
        return apkName;
    }

    /**
     * Returns this so a name can be attached to a status while it is being built inline.
     */
    public DownloadStatus setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }
}
