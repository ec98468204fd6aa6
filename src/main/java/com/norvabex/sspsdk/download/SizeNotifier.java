/*
 * Reports total and downloaded byte counts captured when it was queued, so later progress does not
 * change them; skipped if the task is paused when it runs.
 */
package com.norvabex.sspsdk.download;

class SizeNotifier implements Runnable {
    final DownloadTask task;
    final long total;
    final long downloaded;
    SizeNotifier(final DownloadTask task, long length, long lengthh) {
        this.task = task;
        this.total = length;
        this.downloaded = lengthh;
    }

    @Override
    public void run() {
        if (task.controlState == 2) {
            return;
        }
        task.listener.reportProgress(task.downloadKey, task.adInfo.getAppName(),
                task.adInfo.getApkName(), total, downloaded);
    }
}
