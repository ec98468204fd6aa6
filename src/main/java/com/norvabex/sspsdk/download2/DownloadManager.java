/*
 * Singleton that owns one DownloadController per download key. It starts, pauses and resumes those
 * controllers and fans each DownloadStatus out to the download notification and to weakly held
 * listeners registered per key. Reports from controllers, through DownloadCallback, and results
 * from InstalledAppChecker both arrive through dispatchStatus. A notification tap comes back as a
 * broadcast that resumes the tapped task. refreshConfig reads stored dev settings to choose
 * between activating an InstallReceiver and re-running InstalledAppChecker through ToggleCallback.
 */
package com.norvabex.sspsdk.download2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download.ApkDownloadDao;
import com.norvabex.sspsdk.download.DownloadController;
import com.norvabex.sspsdk.download.DownloadHandlerFactory;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 下载器逻辑，处理下载通知及下载进度。
 */
public class DownloadManager {

    // 下载状态监听。
    public interface StatusListener {
        /**
         * Called with every status dispatched for the subscribed key, on the dispatching thread,
         * while listenerLock is held.
         */
        void onStatusChanged(DownloadStatus status);
    }

    // 下载器逻辑单例。
    private static volatile DownloadManager instance;

    // 下载进度监听器。
    private final Map<String, List<WeakReference<StatusListener>>> listeners = new HashMap<>();
    // 多线程监听器访问保护锁。
    private final int[] listenerLock = new int[0];
    // 下载数据库操作。
    final ApkDownloadDao taskStore;
    // 首次初始化标识位。
    final AtomicBoolean initPending = new AtomicBoolean(true);
    /**
     * Created at most once, by refreshConfig, when the ql_misc gate lets the call through; null
     * until then.
     */
    private InstallReceiver installWatcher;
    /**
     * Null when SdkGlobals.customMade does not allow notifications, and dispatchStatus then skips
     * notification handling.
     */
    private DownloadNotifier notifier;
    /**
     * Broadcast action for notification taps, built from the cached process name so each process
     * registers its own action.
     */
    private String noticeAction;
    /**
     * Foreground listener registered with AppContext; while it is set, InstalledAppChecker runs on
     * foreground changes.
     */
    private Callback<Boolean> toggleListener;
    // 全部下载任务
    private final Map<String, DownloadController> tasks = new ConcurrentHashMap<>();

    /**
     * Lazily built with double-checked locking on the volatile instance field.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    private DownloadManager() {
        AppContext.isFirstProcess();
        taskStore = ApkDownloadDao.getInstance(AppContext.getAppContext());
        // Flag 0 registers the foreground listener if none exists, and creates the install watcher
        // only when the ql_misc limit is 0 or less.
        refreshConfig(0);
        QyCustomMade custom = SdkGlobals.customMade;
        if (custom != null && custom.canUseNotification()) {
            noticeAction = AppContext.getCachedProcessName() + ".download_notice_action";
            notifier = new DownloadNotifier(AppContext.getAppContext(), noticeAction);
            registerNoticeReceiver();
        }
    }

    /**
     * 注册广播接收器以处理通知点击
     */
    private void registerNoticeReceiver() {
        // Taps on a download notification arrive here; the taskId extra is the download key stored
        // by DownloadNotifier, and resumeTask ignores keys with no controller.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (noticeAction.equals(action)) {
                    String taskId = intent.getStringExtra("taskId");
                    if (taskId != null) {
                        resumeTask(taskId);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(noticeAction);
        // From API 33 on, the receiver is registered as not exported, so it receives no broadcasts
        // from other apps; the notification intent also names this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AppContext.getAppContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.getAppContext().registerReceiver(receiver, filter);
        }
    }

    // 下载状态更新。
    void dispatchStatus(String dk, String appName, DownloadStatus dStatus) {
        if (notifier != null) {
            // Codes 3 and 7 remove the notification, code 0 leaves it as it is, and every other
            // code creates or updates it.
            if (dStatus.getCode() == 3 || dStatus.getCode() == 7) {
                notifier.cancelNotification(dk);
            } else if (dStatus.getCode() != 0) {
                notifier.showNotification(dk, appName, dStatus);
            }
        }
        List<WeakReference<StatusListener>> bonds;
        synchronized (listenerLock) {
            bonds = listeners.get(dk);
            if (bonds == null || bonds.isEmpty()) {
                return;
            }
            // Iterating a copy lets dead references be removed from the live list without
            // disturbing the iterator. Because the monitor is reentrant, a listener on the same
            // thread can also subscribe or unsubscribe during its callback.
            Iterator<WeakReference<StatusListener>> iterator = new ArrayList<>(bonds).iterator();
            while (iterator.hasNext()) {
                WeakReference<StatusListener> bond = iterator.next();
                StatusListener reference = bond.get();
                if (reference != null) {
                    reference.onStatusChanged(dStatus);
                } else {
                    bonds.remove(bond);
                }
            }
        }
    }

    // 上报下载事件。
    private static void reportDownloadEvent(AdEvent adEvent, ApkDownloadConfig config, String currentAction) {
        // Packs the action, download tool type, install flag and package into one string, e.g.
        // action:pause;dw:2;scene:1;apk:com.example.app;, and sends it as an event for the
        // config's download key.
        Map<AdDataKey, Object> eventData = new HashMap<>();
        StringBuilder infoBuilder = new StringBuilder("action:");
        infoBuilder.append(currentAction).append(";dw:").append(config.getDownloadToolType())
                .append(";scene:").append(config.getInstallFlag()).append(";apk:").append(config.getApkName())
                .append(";");
        eventData.put(AdDataKey.KEY_DOWNLOAD_CUSTOM_INFO, infoBuilder.toString());
        AdEventDispatcher.getInstance().trackDownloadEvent(config.getDownloadKey(), config.getExtraJson(), adEvent,
                eventData);
    }

    /**
     * Locks the manager itself, the same monitor its synchronized methods use, so cancel and
     * removal do not interleave with startDownload, tryInstall or resumeTask; toggleDownload does
     * not take this lock.
     */
    static void releaseTask(DownloadManager manager, String dk) {
        synchronized (manager) {
            DownloadController task = manager.tasks.get(dk);
            if (task != null) {
                task.cancel();
            }
            manager.tasks.remove(dk);
        }
    }

    /**
     * 开始下载任务。
     */
    public synchronized int startDownload(@NonNull ApkDownloadConfig config) {
        config.getDownloadUrl();
        // Flag 10 builds the install watcher here when the ql_misc limit is 10 or less, e.g. a
        // limit of 10 skips setup in the constructor but performs it on the first download.
        refreshConfig(10);
        if (!AppUtils.isNullOrEmpty(config.getDownloadKey())) {
            // 检查apk是否已经安装，若已安装则返回状态码7。
            if (AppUtils.isAppInstalled(config.getApkName())) {
                // Dispatching code 7 also cancels any notification for this key.
                DownloadStatus dStatus = new DownloadStatus(7, 100.0f);
                dispatchStatus(config.getDownloadKey(), config.getAppName(), dStatus);
                return 7;
            }
            config.setDbEventType(9);
            return DownloadHandlerFactory.dispatch(config.getFirstDownloadType(), config.getDownloadToolType(),
                    config) ? 1 : 6;
        } else {
            // An empty download key returns 6 without dispatching any status.
            return 6;
        }
    }

    /**
     * 尝试继续安装任务。
     * 
     * @return 如果未调起安装，则为否。
     */
    synchronized boolean tryInstall(@NonNull String dk) {
        // Only a registered task whose getStatus() equals 5 is started. Anything else returns
        // false and does nothing.
        DownloadController task = tasks.get(dk);
        if (task == null || task.getStatus() != 5) {
            return false;
        }
        task.start();
        return true;
    }

    /**
     * 恢复指定下载任务
     *
     * @param downloadKey 下载任务键
     */
    synchronized void resumeTask(@NonNull String downloadKey) {
        // Keys with no registered controller are ignored, e.g. after releaseTask has removed the
        // controller once the app was installed.
        DownloadController task = tasks.get(downloadKey);
        if (task != null) {
            task.start();
        }
    }

    /**
     * 开始或暂停下载任务，能够根据需要恢复或开始下载，并报告相关事件。
     */
    public boolean toggleDownload(@NonNull ApkDownloadConfig config) {
        // Not synchronized, unlike startDownload and resumeTask; reads and writes go to the
        // ConcurrentHashMap tasks.
        DownloadController task = tasks.get(config.getDownloadKey());
        String event;
        if (task != null) {
            // Status 5 resumes and 1 pauses. Any other status first dispatches code 1 with the
            // current percent, so listeners show the task as downloading before the controller
            // reports.
            if (task.getStatus() == 5) {
                task.start();
                event = "resume";
            } else if (task.getStatus() == 1) {
                task.pause();
                event = "pause";
            } else {
                dispatchStatus(
                        config.getDownloadKey(), config.getAppName(),
                        new DownloadStatus(1, task.getProgressPercent()));
                task.start();
                event = "resume";
            }
            reportDownloadEvent(AdEvent.AD_EVENT_PRE_DOWNLOAD, config, event);
            task.getStatus();
        } else {
            // New controllers report through a DownloadCallback bound to this manager, and they
            // are put into tasks before start, so the key is already registered while start runs.
            task = new DownloadController(AppContext.getAppContext(), config, new DownloadCallback(this));
            tasks.put(config.getDownloadKey(), task);
            int status = task.getStatus();
            // Statuses 0, 2, 3 and 6 get an immediate code 1 at 0%, so a fresh or restarted task
            // shows as downloading before any progress arrives.
            if (status == 0 || status == 2
                    || status == 3 || status == 6) {
                dispatchStatus(config.getDownloadKey(), config.getAppName(),
                        new DownloadStatus(1, 0f));
            }
            task.start();
            event = "start";
            // A controller that is already downloading after start is reported as a resume rather
            // than a start.
            if (task.isDownloading()) {
                event = "resume";
            }
            reportDownloadEvent(AdEvent.AD_EVENT_PRE_DOWNLOAD, config, event);
        }
        return true;
    }

    /**
     * 订阅并获取指定下载任务的状态，处理新订阅并提供当前状态信息。
     * 成功订阅下载状态更新，立即返回当前状态。
     */
    public DownloadStatus subscribeStatus(@NonNull ApkDownloadConfig config, StatusListener listener) {
        // A null config returns null, an empty key gives 6 and an installed package gives 7; in
        // all three cases the listener is not registered.
        if (config == null) {
            return null;
        }
        String downloadKey = config.getDownloadKey();
        if (AppUtils.isNullOrEmpty(downloadKey)) {
            return new DownloadStatus(6, 0.0f);
        }
        if (AppUtils.isAppInstalled(config.getApkName())) {
            return new DownloadStatus(7, 0.0f);
        }
        // The listener is held weakly, so the caller must keep its own reference. Subscribing the
        // same listener twice adds two entries, and each unsubscribeStatus call removes one.
        List<WeakReference<StatusListener>> bonds;
        synchronized (listenerLock) {
            bonds = listeners.get(downloadKey);
            if (bonds == null) {
                bonds = new ArrayList<>();
                bonds.add(new WeakReference<>(listener));
                listeners.put(downloadKey, bonds);
            } else {
                bonds.add(new WeakReference<>(listener));
            }
        }
        // A live controller takes precedence. Otherwise the stored row decides: a missing row or
        // event type 0 or 5 gives 0, realDt of 3 or more gives 0, stored status 5 gives 5 at 100%,
        // and anything else gives 2 with the stored progress.
        DownloadController task = tasks.get(downloadKey);
        if (task != null) {
            return new DownloadStatus(task.getStatus(), task.getProgressPercent());
        } else {
            ApkDownloadConfig taskItem = taskStore.query(downloadKey);
            if (taskItem == null || taskItem.getDbEventType() == 0
                    || taskItem.getDbEventType() == 5) {
                return new DownloadStatus(0, 0.0f);
            } else if (taskItem.getRealDt() >= 3) {
                return new DownloadStatus(0, 0.0f);
            } else if (taskItem.getStatus() == 5) {
                return new DownloadStatus(5, 100.0f);
            } else {
                return new DownloadStatus(2, taskItem.getProgress());
            }
        }
    }

    /**
     * 取消订阅指定下载任务的状态更新。
     */
    public void unsubscribeStatus(@NonNull ApkDownloadConfig config, StatusListener listener) {
        // Only the first entry whose referent is this listener is removed; a list left empty stays
        // in the map.
        if (config == null) {
            return;
        }
        String downloadKey = config.getDownloadKey();
        if (AppUtils.isNullOrEmpty(downloadKey)) {
            return;
        }
        synchronized (listenerLock) {
            List<WeakReference<StatusListener>> bonds = listeners.get(downloadKey);
            if (bonds == null || bonds.isEmpty()) {
                return;
            }
            Iterator<WeakReference<StatusListener>> iterator = bonds.iterator();
            while (iterator.hasNext()) {
                WeakReference<StatusListener> bond = iterator.next();
                if (bond.get() == listener) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 根据配置初始化安装监听及前后台切换监听。
     * 
     * @param flag Code 0，表示初始化时调用;<p>
     *             Code 10，表示开始下载时调用。
     */
    public synchronized void refreshConfig(int flag) {
        // Flag 0 adds the foreground listener once, before the ql_misc gate, so foreground scans
        // happen even while watcher setup is deferred.
        if (flag == 0 && toggleListener == null) {
            ToggleCallback startCap = new ToggleCallback(this);
            toggleListener = startCap;
            AppContext.addForegroundListener(startCap);
        }
        // A missing or non-numeric ql_misc reads as 0, and calls with a flag below it stop here.
        // With a limit of 10, the constructor's flag 0 returns and startDownload's flag 10
        // continues; above 10, neither proceeds.
        int serverLimit = CommonUtils.toInt(
                AppPrefs.getInstance(AppContext.getAppContext()).getDevString("ql_misc"), 0);
        if (flag < serverLimit) {
            return;
        }
        // 初始化安装监听。
        if (installWatcher == null) {
            // Built once; later calls that pass the gate find the watcher non-null and change
            // nothing.
            installWatcher = new InstallReceiver();
            installWatcher.setListener(watchCallback);
            // ql_cbmi defaults to 0 when SdkGlobals.isQcApp() is true and to 1 otherwise. With 1
            // the watcher is active and the foreground listener is removed; otherwise the
            // foreground listener is kept or re-added and the watcher stays inactive.
            if ("1".equals(
                    AppPrefs.getInstance(AppContext.getAppContext()).getDevString("ql_cbmi",
                            SdkGlobals.isQcApp() ? "0" : "1"))) {
                installWatcher.setActive(true);
                if (toggleListener != null) {
                    AppContext.removeForegroundListener(toggleListener);
                    toggleListener = null;
                }
            } else {
                if (toggleListener == null) {
                    ToggleCallback startCap = new ToggleCallback(this);
                    toggleListener = startCap;
                    AppContext.addForegroundListener(startCap);
                }
                installWatcher.setActive(false);
            }
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this field is already set
     * when the constructor calls refreshConfig.
     */
    private final InstallReceiver.InstallObserver watchCallback = new InstallListener(this);

    /**
     * Observer handed to the install watcher; it holds the manager it belongs to.
     */
    static final class InstallListener implements InstallReceiver.InstallObserver {
        final DownloadManager manager;

        InstallListener(DownloadManager manager) {
            this.manager = manager;
        }
    }
}
