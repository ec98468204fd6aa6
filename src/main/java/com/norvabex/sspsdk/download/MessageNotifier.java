/*
 * Delivers the downloaded file path to the listener's reportError callback on the scheduler after
 * verification, unless the task is paused.
 */
package com.norvabex.sspsdk.download;

class MessageNotifier implements Runnable {
    final DownloadTask task;
    final String filePath;

    MessageNotifier(final DownloadTask task, final String filePath) {
        this.task = task;
        this.filePath = filePath;
    }

    @Override
    public void run() {
        if (task.controlState == 2) {
            return;
        }
        task.listener.reportError(task.downloadKey, task.adInfo.getAppName(),
                task.adInfo.getApkName(), filePath);
    }
}
