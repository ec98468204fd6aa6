/*
 * Reminder task allowing two successful runs that asks DownloadManager to install the package
 * while it is still missing; execute returns true only when tryInstall succeeds, and false once
 * the app is installed.
 */
package com.norvabex.sspsdk.download2;

import android.support.annotation.MainThread;

import com.norvabex.sspsdk.component.webview.AppUtils;

class BackgroundReminderTask extends ReminderTask {

    BackgroundReminderTask(String appName, String packageName) {
        super(appName, packageName, 2);
    }

    /**
     * 如果应用已安装，返回false
     */
    @Override
    @MainThread
    boolean execute() {
        // 最多触发2次
        if (AppUtils.isAppInstalled(getPackageName())) {
            return false;
        }

        if (DownloadManager.getInstance().tryInstall(getPackageName())) {
            return true;
        }

        return false;
    }
}
