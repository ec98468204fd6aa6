/*
 * Listens for package added and removed broadcasts. For an added package with a stored download
 * record, it finishes the download flow: it deletes the record, tracks an installed event,
 * releases the task, dispatches status 7 and queues a dialog reminder. A package without a record
 * only gets a status dispatch and an attribution check. setActive(false) hooks foreground changes,
 * so the receiver unregisters in the background and registers again in the foreground. The
 * listener must be a DownloadManager.InstallListener, since onReceive casts it.
 */
package com.norvabex.sspsdk.download2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.stats.PackageMonitor;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * Makes register and unregister act only on a real state change, so a second register, or an
     * unregister of a receiver that is not registered, does nothing.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private InstallObserver listener;

    // 随前后台切换注销或重新注册广播
    private Callback<Boolean> backgroundListener = null;

    private void register() {
        if (registered.compareAndSet(false, true)) {
            try {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                // Package broadcasts carry the package as a "package:" URI, so without this scheme
                // the filter matches none of them.
                intentFilter.addDataScheme("package");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    AppContext.getAppContext().registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    AppContext.getAppContext().registerReceiver(this, intentFilter);
                }
            } catch (Exception e) {
                Logger.logError("ssp_server", "register install re ex:", e);
            }
        }
    }

    /**
     * Static and called from the foreground callback; the flag keeps unregisterReceiver from being
     * called twice for the same registration.
     */
    static void unregister(InstallReceiver installReceiver) {
        if (installReceiver.registered.compareAndSet(true, false)) {
            try {
                AppContext.getAppContext().unregisterReceiver(installReceiver);
            } catch (Exception e) {
                Logger.logError("ssp_server", "register install re ex:", e);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // The listener is read once into a local, so the null check and the cast below see the
            // same object.
            InstallObserver observer = this.listener;
            if (uri == null || observer == null) {
                return;
            }

            // For a "package:" URI, the scheme-specific part is the bare package name.
            String packageName = uri.getSchemeSpecificPart(); // packageName
            String action = intent.getAction();
            DownloadManager.InstallListener installListener = (DownloadManager.InstallListener) observer;
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                ApkDownloadConfig record = installListener.manager.taskStore.query(packageName);
                DownloadStatus status = new DownloadStatus(7, 0.0F);
                status.setApkName(packageName);
                if (record != null) {
                    String url = record.getDownloadKey();
                    int installEventType = record.getDbEventType();
                    // With event type 0 or 5 the install is ignored while DownloadSwitch is off:
                    // the record is kept, and no event, status or reminder is sent.
                    if ((installEventType == 0 || installEventType == 5) && !DownloadSwitch.isEnabled()) {
                        return;
                    }
                    installListener.manager.taskStore.delete(url);
                    HashMap<AdDataKey, Object> map = new HashMap<>();
                    map.put(AdDataKey.KEY_DOWNLOAD_TYPE, record.getRealDt());
                    map.put(AdDataKey.KEY_INSTALL_EVENT_TYPE, record.getDbEventType());
                    // Install time is added only when package info can be read; otherwise the
                    // event goes out without it and nothing is saved to AppAttribution.
                    PackageInfo packageInfo = AppUtils.getPackageInfo2(packageName, 0);
                    if (packageInfo != null) {
                        map.put(AdDataKey.KEY_AD_INSTALL_TIME, packageInfo.firstInstallTime);
                        AppAttribution.getInstance().saveInstallTime(packageName, packageInfo.firstInstallTime);
                    }
                    AdEventDispatcher.getInstance().trackDownloadEvent(url, record.getExtraJson(), AdEvent.AD_EVENT_INSTALLED, map);
                    DownloadManager.releaseTask(installListener.manager, url);
                    installListener.manager.dispatchStatus(url, record.getAppName(), status);
                    // 安装完成后加入弹窗提醒队列
                    DialogReminderTask reminderTask = new DialogReminderTask(record.getAppName(), packageName);
                    reminderTask.setDeeplink(record.getSourceUrl());
                    ReminderQueue.getInstance().add(reminderTask);
                } else {
                    // Without a record, the package name is passed as the key and the app name is
                    // empty.
                    installListener.manager.dispatchStatus(packageName, "", status);
                    AppAttribution.getInstance().checkApkStatus(packageName);
                }
                PackageMonitor.getInstance().onPackageAdded(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                PackageMonitor.getInstance().onPackageRemoved(packageName);
            }
        }
    }

    public void setListener(InstallObserver listener) {
        this.listener = listener;
    }

    public void setActive(boolean isActive) {
        if (isActive) {
            register();
        } else {
            // Going inactive does not unregister at once; from then on the foreground callback
            // decides: true unregisters and false registers. Only the first inactive call creates
            // and adds that callback.
            if (backgroundListener == null) {
                backgroundListener = new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean value) {
                        if (value) {
                            unregister(InstallReceiver.this);
                        } else {
                            register();
                        }
                    }
                };
                AppContext.addForegroundListener(backgroundListener);
            }
        }
    }

    /**
     * Empty type; onReceive expects the object set here to be a DownloadManager.InstallListener.
     */
    public interface InstallObserver {
    }
}
