/*
 * Reports the ratio computed at pause time through reportRatio; unlike the other notifiers, it
 * runs even when the task is paused.
 */
package com.norvabex.sspsdk.download;

class ProgressNotifier implements Runnable {
    final DownloadTask task;
    final float progress;
    ProgressNotifier(DownloadTask task, float progress) {
        this.task = task;
        this.progress = progress;
    }

    @Override
    public void run() {
        task.listener.reportRatio(task.downloadKey, task.adInfo.getAppName(),
                task.adInfo.getApkName(), progress);
    }
}
