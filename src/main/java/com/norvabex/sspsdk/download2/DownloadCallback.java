/*
 * Turns DownloadReporter callbacks from a DownloadController into DownloadStatus codes and hands
 * them to DownloadManager.dispatchStatus, which updates the notification and the subscribed
 * listeners.
 */
package com.norvabex.sspsdk.download2;

import com.norvabex.sspsdk.download.DownloadReporter;

/**
 * 管理实际下载进度和状态流程的实现逻辑。
 */
class DownloadCallback implements DownloadReporter {
    final DownloadManager manager;

    DownloadCallback(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void reportProgress(String downloadKey, String appName, String apkName, long totalSize, long downloadedSize) {

    }

    @Override
    public void reportSpeed(String downloadKey, String appName, String apkName, long totalSize, float size, float speed) {
        // Speed reports dispatch code 1, using the size argument as the progress value.
        DownloadStatus dStatus = new DownloadStatus(1, size);
        manager.dispatchStatus(downloadKey, appName, dStatus);
    }

    @Override
    public void reportError(String downloadKey, String appName, String apkName, String errorMessage) {
        // Dispatches code 5 at 100% with apkName set, which DownloadNotifier puts into the tap
        // intent; a background reminder for the app is also queued.
        DownloadStatus dStatus = new DownloadStatus(5, 100.0f, apkName); // 设置DownloadStatus的apkName
        manager.dispatchStatus(downloadKey, appName, dStatus);
        BackgroundReminderTask reminder = new BackgroundReminderTask(appName, apkName);
        ReminderQueue.getInstance().add(reminder);
    }

    @Override
    public void reportStart(String downloadKey, String appName, String apkName) {
        DownloadStatus dStatus = new DownloadStatus(6, 0.0f);
        manager.dispatchStatus(downloadKey, appName, dStatus);
    }

    @Override
    public void reportRatio(String downloadKey, String appName, String apkName, float ratio) {
        // The ratio is passed through unchanged as the progress of code 2.
        DownloadStatus dStatus = new DownloadStatus(2, ratio);
        manager.dispatchStatus(downloadKey, appName, dStatus);
    }
}
