/*
 * Queued by reportError; calls the listener's reportStart with the task's key and names, unless
 * the task is paused when it runs.
 */
package com.norvabex.sspsdk.download;

class StatusNotifier implements Runnable {
    final DownloadTask task;
    StatusNotifier(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task.controlState == 2) {
            return;
        }
        DownloadTask task = StatusNotifier.this.task;
        task.listener.reportStart(task.downloadKey, task.adInfo.getAppName(), task.adInfo.getApkName());
    }
}
