/*
 * Reminder task allowing one run that, once the package is installed, opens DialogActivity with
 * the app name, package name and deeplink. It returns false while the package is missing, so the
 * queue moves on to the next task.
 */
package com.norvabex.sspsdk.download2;

import android.content.Intent;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.ssp.activity.DialogActivity;
import com.norvabex.sspsdk.util.AppContext;

class DialogReminderTask extends ReminderTask {

    DialogReminderTask(String appName, String packageName) {
        super(appName, packageName, 1);
    }

    /**
     * 每一条task，尝试打开提醒弹窗1次
     */
    @Override
    boolean execute() {
        // app已经安装时才启动
        if (!AppUtils.isAppInstalled(getPackageName())) {
            return false;
        }

        // 安装成功，打开提醒弹窗
        Intent intent = new Intent();
        intent.setClass(AppContext.getAppContext(), DialogActivity.class);
        intent.putExtra("appName", getAppName());
        intent.putExtra("apkName", getPackageName());
        intent.putExtra("deeplink", getDeeplink());
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getAppContext().startActivity(intent);
        return true;
    }
}
