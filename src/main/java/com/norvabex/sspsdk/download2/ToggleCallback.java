/*
 * Runs InstalledAppChecker on the network pool each time it receives false; true is ignored.
 */
package com.norvabex.sspsdk.download2;

import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.thread.ThreadPools;

/**
 * 用于管理下载任务的状态变化，特别是在前后台切换时的回调处理。
 */
class ToggleCallback implements Callback<Boolean> {
    final DownloadManager manager;

    ToggleCallback(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(Boolean isBackground) {
        if (!isBackground) {
            ThreadPools.networkPool().execute(new InstalledAppChecker(manager));
        }
    }
}
