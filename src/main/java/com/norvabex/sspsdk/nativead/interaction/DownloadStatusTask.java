/*
 * Carries one DownloadStatus snapshot to the owning ad's download listener on a worker thread,
 * mapping each known status code to one listener method.
 */
package com.norvabex.sspsdk.nativead.interaction;

import com.norvabex.sspsdk.download2.DownloadStatus;

/**
 * 对于apk下载，根据下载事件回调下载状态
 */
class DownloadStatusTask implements Runnable {

    final BaseNativeAd adBase;
    final DownloadStatus downloadInfo;

    DownloadStatusTask(BaseNativeAd base, DownloadStatus current) {
        this.adBase = base;
        this.downloadInfo = current;
    }

    @Override
    public void run() {
        try {
            // The listener is read when the task runs, not when the task is created, so a status
            // queued before setDownloadListener still reaches a listener set afterwards.
            if (adBase.downloadListener == null) {
                return;
            }
            // Codes 3 and 4 and any other unlisted code produce no callback. Any exception,
            // including one from a null status, is swallowed.
            switch (downloadInfo.getCode()) {
                case 0:
                    adBase.downloadListener.onIdle();
                    break;
                case 1:
                    adBase.downloadListener.onDownloadActive(downloadInfo.getProgress(), adBase.adInfo.getAppName());
                    break;
                case 2:
                    adBase.downloadListener.onDownloadPaused(downloadInfo.getProgress(), adBase.adInfo.getAppName());
                    break;
                case 5:
                    adBase.downloadListener.onDownloadFinished(adBase.adInfo.getAppName());
                    break;
                case 6:
                    adBase.downloadListener.onDownloadFailed(adBase.adInfo.getAppName());
                    break;
                case 7:
                    adBase.downloadListener.onInstalled(adBase.adInfo.getAppName());
                    break;
                default:
                    break;
            }
        } catch (Exception ignore) {
        }
    }
}
