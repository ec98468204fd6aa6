package com.norvabex.sspsdk.download;

import com.norvabex.sspsdk.component.webview.AppUtils;

/**
 * Installs the already downloaded file of a finished task again.
 */
class TrackingEvent implements Runnable {
    final DownloadTask task;

    TrackingEvent(DownloadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        AppUtils.installApk(task.saveFile.getAbsolutePath());
    }
}
