/*
 * Posts one updatable notification per download task on a high-importance channel, choosing the
 * title and text from the status code. A task key gets an id, counting up from 9527, the first
 * time it is shown, and keeps it until cancelNotification drops the mapping. A tap sends a
 * package-scoped broadcast with the task key and package name to the action DownloadManager
 * listens for.
 */
package com.norvabex.sspsdk.download2;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.norvabex.sspsdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知管理。
 */
public class DownloadNotifier {
    private final Context context;
    private final String actionName;
    private final NotificationManagerCompat notificationManager;
    // 存储 taskId 与 notificationId 的映射关系
    private final Map<String, Integer> taskNotificationIds = new HashMap<>();
    private int nextNotificationId = 9527; // 递增的通知 id

    public DownloadNotifier(Context context, String actionName) {
        this.context = context;
        this.actionName = actionName;
        this.notificationManager = NotificationManagerCompat.from(context);
        createChannel();
    }

    private void createChannel() {
        // Notification channels exist only from API 26; on earlier versions the builder's channel
        // id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 通知渠道设置
            NotificationChannel channel = new NotificationChannel("download_channel", "游戏或应用下载状态", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("显示游戏或应用下载进度和状态的消息");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @SuppressLint("DefaultLocale")
    public void showNotification(String taskId, String appName, DownloadStatus status) {
        // 获取或创建通知 id
        Integer notificationId = taskNotificationIds.get(taskId);
        if (notificationId == null) {
            // The first display for a task takes the next id, e.g. the first task gets 9527 and
            // the second 9528; later updates reuse it, so the same notification is replaced.
            notificationId = nextNotificationId++;
            taskNotificationIds.put(taskId, notificationId);
        }

        // 创建一个 Intent，当通知被点击时，会发送广播
        Intent intent = new Intent(actionName);
        // Naming the package restricts delivery to this app. The task key's hashCode serves below
        // as the request code, so each task gets its own PendingIntent (barring hash collisions),
        // and FLAG_UPDATE_CURRENT refreshes its extras.
        intent.setPackage(context.getPackageName());
        // The taskId extra is the download key that DownloadManager's receiver uses to resume the
        // task; apkName is null unless the status was built with one.
        intent.putExtra("taskId", taskId);
        // 将 apkName 添加到 Intent 中
        intent.putExtra("apkName", status.getApkName());

        // 创建 PendingIntent 用于发送广播
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, taskId.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 设置通知的标题和内容
        String title, content;
        // Codes 5, 2 and 6 get the finished, paused and error texts, and every other code shows a
        // percent. For example, 42.5 becomes 42.50% in the text and 42 on the progress bar, which
        // is set for every code.
        if (status.getCode() == 5) {
            title = "《" + appName + "》下载完成";
            content = "点击安装";
        } else if (status.getCode() == 2) {
            title = "《" + appName + "》下载暂停";
            content = "点击继续";
        } else if (status.getCode() == 6) {
            title = "《" + appName + "》下载错误";
            content = "点击重试";
        } else {
            title = "正在下载《" + appName + "》";
            content = String.format("下载进度: %.2f%%", status.getProgress());
        }

        // 构建通知（统一设置）
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_channel")
                .setSmallIcon(R.drawable.qy_exit_dialog) // 统一设置小图标
                .setContentTitle(title) // 统一设置标题
                .setContentText(content) // 统一设置内容
                .setProgress(100, (int) status.getProgress(), false) // 统一设置进度条
                .setOnlyAlertOnce(true) // 统一设置通知仅响铃一次
                .setAutoCancel(false) // 统一设置点击后不自动取消通知
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 统一设置优先级
                .setContentIntent(pendingIntent); // 统一设置点击意图

        // 更新或发送通知
        notificationManager.notify(notificationId, builder.build());
    }

    public void cancelNotification(String taskId) {
        // Dropping the mapping means a later status for the same task is posted under a fresh id.
        Integer notificationId = taskNotificationIds.get(taskId);
        if (notificationId != null) {
            notificationManager.cancel(notificationId);
            taskNotificationIds.remove(taskId);
        }
    }
}
