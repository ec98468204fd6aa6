/*
 * Background scan that reconciles every stored download row with what is installed. A row whose
 * package is installed is deleted, reported as installed, released from the manager, dispatched as
 * code 7 and queued for a dialog reminder, and its install time is collected. On the first run in
 * the first process, interrupted downloads are restarted instead. The collected map then goes to
 * AppAttribution: through start on the first run and through checkWhiteList after that.
 */
package com.norvabex.sspsdk.download2;

import android.content.pm.PackageInfo;

import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.stats.AppInfo;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 后台线程检查已安装应用状态。
 */
class InstalledAppChecker implements Runnable {
    final DownloadManager manager;

    InstalledAppChecker(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // compareAndSet is evaluated first, so the first run consumes the flag even outside the
        // first process; only that run can resume downloads or call AppAttribution.start.
        boolean isFirst = manager.initPending.compareAndSet(true, false) && AppContext.isFirstProcess();
        List<ApkDownloadConfig> allTasks = manager.taskStore.queryAll();

        // 在这里创建 installedApps 集合
        HashMap<String, AppInfo> installedApps = new HashMap<>();

        for (ApkDownloadConfig taskConfig : allTasks) {
            String apkName = taskConfig.getApkName();
            int realDt = taskConfig.getRealDt();
            DownloadStatus dStatus = new DownloadStatus(7, 100f);

            // 判断 apk 是否已安装。
            PackageInfo packageInfo = AppUtils.getPackageInfo2(apkName, 0);
            if (packageInfo != null) {
                String downloadKey = taskConfig.getDownloadKey();
                int eventType = taskConfig.getDbEventType();
                // Rows with event type 0 or 5 stay in the database unless DownloadSwitch is
                // enabled.
                if ((eventType == 0 || eventType == 5) && !DownloadSwitch.isEnabled()) {
                    continue;
                }

                // Deleting the row keeps later scans from reporting the same install again.
                manager.taskStore.delete(downloadKey);
                // 记录安装状态。
                Map<AdDataKey, Object> eventData = new HashMap<>();
                eventData.put(AdDataKey.KEY_DOWNLOAD_TYPE, realDt);
                eventData.put(AdDataKey.KEY_INSTALL_EVENT_TYPE, eventType);
                eventData.put(AdDataKey.KEY_AD_INSTALL_TIME, packageInfo.firstInstallTime); 
                // 上报APP已安装事件
                AdEventDispatcher.getInstance().trackDownloadEvent(downloadKey, taskConfig.getExtraJson(),
                        AdEvent.AD_EVENT_INSTALLED, eventData);
                // 将已安装 apk 的相关信息添加到 installedApps 集合
                installedApps.put(apkName, new AppInfo(apkName, String.valueOf(packageInfo.firstInstallTime))); // 使用String构造函数
                // Cancels and removes any live controller before code 7 clears the notification
                // and tells listeners.
                DownloadManager.releaseTask(manager, downloadKey);
                manager.dispatchStatus(downloadKey, taskConfig.getAppName(), dStatus);
                // 添加安装提醒。
                DialogReminderTask reminder = new DialogReminderTask(taskConfig.getAppName(), apkName);
                reminder.setDeeplink(taskConfig.getSourceUrl());
                ReminderQueue.getInstance().add(reminder);
            } else if (isFirst && taskConfig.getRealDt() <= 2 && taskConfig.getStatus() == 1) {
                // Install flag 1 shows up as scene:1 in the event that toggleDownload reports.
                taskConfig.setInstallFlag(1);
                manager.toggleDownload(taskConfig);
            }
        }

        if (isFirst) {
            AppAttribution.getInstance().start(installedApps); // 传递 installedApps 集合
        } else {
            AppAttribution.getInstance().checkWhiteList(installedApps);
        }
    }
}
