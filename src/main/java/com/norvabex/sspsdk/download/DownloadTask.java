/*
 * Downloads one APK file in the background, resuming from a partial file when possible, then
 * verifies and installs it. prepare restores state from the database, and start checks the
 * download directory and schedules runDownload on a background pool. runDownload fetches the size,
 * spawns DownloadThread workers and polls them every 200 ms, while pause and cancel steer it
 * through controlState. Progress, size and status reach the DownloadReporter through small
 * Runnables on the scheduler, and the database row and tracking events follow each state change.
 * prepare must run before start, since runDownload reads adInfo and downloadKey.
 */
package com.norvabex.sspsdk.download;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 下载执行器
 */
class DownloadTask {

    /**
     * Held for the whole of runDownload; tryLock in start makes a second start during a running
     * download do nothing.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * 初始化 下载状态为 0
     * 执行中状态值为 1
     * 暂停 状态值为 2
     * 执行出错 状态值为 3
     * 执行完成 状态值为 5
     */
    private int status = 0;
    /**
     * Reason for the last failed size request; it is static, so every task shares it, and
     * runDownload reads it right after requestContentLength returns 0.
     */
    private static String strerror;
    private final Context context;
    private final File downloadDir;
    private final ApkDownloadDao downloadDb;

    // controlState程序指令控制信息。
    // 0:无效 1：begin，2：stop，3： 终止
    int controlState = 0;

    /**
     * 已经下载的文件大小
     */
    private long downloadedBytes = 0;

    /**
     * Byte count at the previous poll; its difference from downloadedBytes gives the speed over
     * one polling interval.
     */
    private long lastBytes = 0;
    /**
     * 文件大小
     */
    private long totalBytes = 0;

    /**
     * Current worker; replaced by a new one when it fails or is cancelled before completing.
     */
    private DownloadThread downloadThread;
    /**
     * Target file in the download directory, named by the config's file name; deleted on error or
     * cancel.
     */
    File saveFile;

    /**
     * Set only when prepare found both a stored record and its partial file.
     */
    private boolean prepared = false;

    DownloadReporter listener;
    String downloadKey;
    ApkDownloadConfig adInfo;

    DownloadTask(Context context) {
        this.context = context;
        downloadDir = AppUtils.getApkDir(context);
        downloadDb = ApkDownloadDao.getInstance(context);
    }

    /**
     * 方法描述：GET请求并获取文件大小
     *
     * @param url 下载地址
     */
    private static long requestContentLength(final String url) {
        // Returns 0 on any failure: a null connection, a status outside 200–299, or an exception,
        // which includes a missing content-length header before API 24. strerror then holds the
        // reason.
        long contentLength = 0;
        strerror = "";
        try {
            HttpURLConnection connection = HttpUtils.openConnection(url, "GET", 5000, null);
            // 对响应码进行判断
            if (connection == null || connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) {
                strerror = connection == null ? "http_code_null" : "http_code_" + connection.getResponseCode();
                return contentLength;
            }

            // getContentLengthLong needs API 24; older versions parse the header, which throws
            // when the header is absent.
            if (Build.VERSION.SDK_INT >= 24) {
                contentLength = connection.getContentLengthLong();
            } else {
                contentLength = Long.parseLong(connection.getHeaderField("content-length"));
            }
            return contentLength;
        } catch (Exception e) {
            strerror = CommonUtils.urlEncode(e.getMessage());
            Logger.logError("ssp_downloader", "open HttpURLConnection failed.", e);
        }
        return contentLength;
    }

    /**
     * 下载完成后, 检验文件包名和事件是否完成跟踪, 若是apk文件则安装
     *
     * @param filePath 要检查的文件。
     */
    private void verifyApkFile(final String filePath) {
        // Reads the package name from the archive; a file that does not parse as an APK yields
        // none and is reported as error code 5, which also deletes the file and the database row.
        String realPackageName = null;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                realPackageName = packageInfo.packageName;
            }
        } catch (Exception e) {
            Logger.logError("ssp_downloader", "getApkFileInfo: ", e);
        }

        // 如果不是APK文件, 则返回下载错误事件。
        if (TextUtils.isEmpty(realPackageName)) {
            reportError("code:5;msg:not_apk_file");
            return;
        }

        // Skips the downloaded event when the config is already marked complete, so a repeated
        // verification does not report twice; the real package name is attached only when it
        // differs from the expected one.
        if (adInfo.getStatus() != 5) {
            HashMap<AdDataKey, Object> param = new HashMap<>(8);
            if (!TextUtils.equals(realPackageName, adInfo.getApkName())) {
                param.put(AdDataKey.KEY_REAL_APK_NAME, realPackageName);
            }
            param.put(AdDataKey.KEY_DOWNLOAD_TYPE, "0");
            AdEventDispatcher.getInstance().trackDownloadEvent(downloadKey, adInfo.getExtraJson(), AdEvent.AD_EVENT_DOWNLOADED, param);
        }
        // The stored APK name is replaced by the parsed package name before the row is updated, so
        // later installed-app checks in runDownload use the real name.
        adInfo.setStatus(5);
        adInfo.setApkName(realPackageName);
        // 更新数据库
        downloadDb.update(adInfo);

        if (listener != null && adInfo != null) {
            ThreadPools.scheduler().execute(new MessageNotifier(this, filePath));
        }
        AppUtils.installApk(filePath);
    }

    /**
     * 任务执行出错时.
     *
     * @param msg 错误信息。
     */
    private void reportError(final String msg) {
        // Marks the task failed and deletes both the partial file and the database row, so the
        // next run starts over from zero. A pause already in controlState is kept, which keeps the
        // queued notifiers silent.
        status = 3;
        if (controlState != 2) {
            controlState = 3;
        }
        adInfo.setStatus(6);
        downloadedBytes = 0;
        if (saveFile != null) {
            saveFile.delete(); // 删除文件
        }
        downloadDb.delete(downloadKey);

        if (listener != null && adInfo != null) { // 事件通知
            ThreadPools.scheduler().execute(new StatusNotifier(this));
        }

        HashMap<AdDataKey, Object> param = new HashMap<>();
        // Error extras always carry dw:0 and the APK name, plus the caller's code and message
        // string.
        param.put(AdDataKey.KEY_DOWNLOAD_CUSTOM_INFO, "dw:" + 0 + ";apk:" + adInfo.getApkName() + ";");
        param.put(AdDataKey.KEY_DOWNLOAD_MSG, msg);
        AdEventDispatcher.getInstance().trackDownloadEvent(downloadKey, adInfo.getExtraJson(),
                AdEvent.AD_EVENT_DOWNLOAD_ERROR, param);
    }

    private void notifyProgress(long downloaded, float ratio, float speed) {
        if (listener != null && adInfo != null) {
            // Only schedules while the task is running; the Runnable checks for a pause again
            // because it runs later on the scheduler.
            if (status == 1) {
                ThreadPools.scheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        if (controlState == 2) {
                            return;
                        }
                        listener.reportSpeed(downloadKey, adInfo.getAppName(),
                                adInfo.getApkName(), downloaded, ratio, speed);
                    }
                });
            }
        }
    }

    static void runDownload(DownloadTask task) {
        // A task already marked running is left alone.
        if (task.status == 1) {
            return;
        }
        // An installed target app is opened instead of being downloaded.
        if (AppUtils.isAppInstalled(task.adInfo.getApkName())) {
            AppUtils.launchApp(AppContext.getAppContext(), task.adInfo.getApkName());
            return;
        }

        // A finished file still on disk is not downloaded again; TrackingEvent is queued instead.
        if (task.status == 5 && task.saveFile != null && task.saveFile.exists()) {
            ThreadPools.scheduler().execute(new TrackingEvent(task));
            return;
        }

        // Setting status 1 here is what lets notifyProgress schedule updates.
        task.status = 1;
        task.saveFile = new File(task.downloadDir, task.adInfo.getFileName());
        Logger.logValues("ssp_downloader", task.downloadKey, ",prepareDownload begin status:",
                task.adInfo.getStatus(), ",saveFile.path = " + task.saveFile.getPath());
        // updated_event picks the database write: 1 inserts a new row, 2 updates the existing one,
        // and 0 writes nothing. A stored status of 2 always leads to an update.
        int updated_event = 0;
        if (task.adInfo.getStatus() == 2) {
            updated_event = 2;
        }
        long fileSize;
        sizeCheck:
        {
            // A non-zero stored status means an earlier attempt. If its file is gone, the download
            // restarts from zero, and the size is requested only when it is not already known.
            if (task.adInfo.getStatus() != 0) {
                if (!task.saveFile.exists()) {
                    task.downloadedBytes = 0;
                    if (task.totalBytes <= 0) {
                        task.totalBytes = requestContentLength(task.adInfo.getDownloadUrl());
                        // A size of 0 leaves the block with fileSize 0, which ends in error code 2
                        // carrying strerror.
                        if (task.totalBytes <= 0) {
                            fileSize = 0;
                            break sizeCheck;
                        }
                    }
                    updated_event = 2;
                }
            } else {
                // A fresh download discards any stray file, requests the size, tracks the download
                // event and inserts a new row.
                if (task.saveFile.exists()) {
                    task.saveFile.delete();
                }
                task.downloadedBytes = 0;
                task.totalBytes = requestContentLength(task.adInfo.getDownloadUrl());
                if (task.totalBytes <= 0) {
                    fileSize = 0;
                    break sizeCheck;
                }
                updated_event = 1;
                HashMap<AdDataKey, Object> param = new HashMap<>();
                param.put(AdDataKey.KEY_DOWNLOAD_TYPE, "0");
                param.put(AdDataKey.KEY_DOWNLOAD_CUSTOM_INFO, "dw:0;apk:" + task.adInfo.getApkName() + ";scene:" + task.adInfo.getInstallFlag());
                AdEventDispatcher.getInstance().trackDownloadEvent(task.downloadKey, task.adInfo.getExtraJson(), AdEvent.AD_EVENT_DOWNLOAD, param);
            }
            // From here on the config is marked running with the known size, whichever branch was
            // taken.
            task.adInfo.setFileSize(task.totalBytes);
            task.adInfo.setStatus(1);

            if (updated_event == 1) {
                task.downloadDb.insert(task.adInfo);
            } else if (updated_event == 2) {
                task.downloadDb.update(task.adInfo);
            }
            long length = task.totalBytes;
            long lengthh = task.downloadedBytes;
            if (task.listener != null && task.adInfo != null) {
                ThreadPools.scheduler().execute(new SizeNotifier(task, length, lengthh));
            }

            fileSize = task.totalBytes;
        }
        Logger.logValues("ssp_downloader", task.downloadKey, ",prepareDownload begin file size:", fileSize, ",download size:", task.downloadedBytes);
        if (fileSize > 0) {
            try {
                task.lastBytes = task.downloadedBytes;
                long startTime = System.currentTimeMillis();
                // A partial file that already holds totalBytes skips the loop and goes straight to
                // the size comparison.
                boolean downloading = task.downloadedBytes < task.totalBytes;
                boolean hasFailed = false;
                int retryTimes = 0;
                while (downloading) {
                    // Pause cancels the worker and stores status 2 once; the partial file and the
                    // row stay for a later resume.
                    if (task.controlState == 2) {
                        if (task.status == 2) {
                            return;
                        }
                        if (task.downloadThread != null) {
                            task.downloadThread.cancel();
                        }
                        task.status = 2;
                        task.adInfo.setStatus(2);
                        task.downloadDb.update(task.adInfo);
                        return;
                    }
                    // Cancel stops the worker and removes both the row and the file, without any
                    // event.
                    if (task.controlState == 3) {
                        if (task.downloadThread != null) {
                            task.downloadThread.cancel();
                        }
                        task.status = 3;
                        task.downloadDb.delete(task.downloadKey);
                        task.saveFile.delete();
                        return;
                    }

                    // 线程不存在, 或未完成但已失败或被取消时, 重新创建下载线程
                    if (task.downloadThread == null || (!task.downloadThread.isCompleted() && (task.downloadThread.isFailed() || task.downloadThread.isCancelled()))) {
                        // hasFailed reflects only the latest worker, so a cancelled worker is
                        // restarted without being counted. retryTimes is tested before it
                        // increments, so failed workers are replaced four times and the fifth
                        // failure breaks out with the byte counts unequal.
                        if (task.downloadThread != null) {
                            hasFailed = task.downloadThread.isFailed();
                        }
                        // 失败重试超过3次后停止下载
                        if (hasFailed && retryTimes++ > 3) {
                            break;
                        }

                        // Each new worker resumes from the current downloadedBytes into the same
                        // file.
                        task.downloadThread = new DownloadThread(task, task.adInfo.getDownloadUrl(), task.saveFile, task.totalBytes, task.downloadedBytes);
                        task.downloadThread.setPriority(Thread.NORM_PRIORITY);
                        task.downloadThread.start();
                    }

                    final long downloadedLength = task.downloadedBytes;
                    float ratio = (float) downloadedLength / (float) task.totalBytes;
                    // Ratio times 100, which gives a percentage: 3 MB of 12 MB gives 25.0.
                    final float progress = ratio * 1000.0f / 10.0f;
                    float speed = 0;
                    long newTime = System.currentTimeMillis();
                    long cost = newTime - startTime;
                    float timesec = 0;
                    if (cost > 0) {
                        timesec = cost / 1000.0f;
                    }
                    if (timesec > 0) {
                        // Kilobytes per second over the last interval, cut to one decimal: 51200
                        // bytes in 0.2 s gives 51200 / 0.2 / 1024 = 250.0.
                        speed = (int) (((task.downloadedBytes - task.lastBytes) / timesec / 1024.0f) * 10) / 10.0f;
                    }

                    task.notifyProgress(downloadedLength, progress, speed);
                    task.lastBytes = task.downloadedBytes;
                    startTime = System.currentTimeMillis();
                    // The 200 ms sleep sets the polling and reporting rate; startTime is reset
                    // just before it, so each speed covers one interval.
                    Thread.sleep(200L);
                    downloading = !task.downloadThread.isCompleted();
                }

                // Completion is judged by exact byte count. A mismatch reports error code 3, with
                // http_err when the last worker failed and file_size otherwise.
                if (task.downloadedBytes != task.totalBytes) {
                    Logger.logValues("ssp_downloader", task.downloadKey, "file download failed.");
                    task.reportError("code:3;msg:" + ((task.downloadThread != null && task.downloadThread.isFailed()) ? "http_err" : "file_size"));
                } else {
                    // Progress 100 is sent while status is still 1, since notifyProgress ignores
                    // any other status.
                    task.notifyProgress(task.downloadedBytes, 100, 0);
                    task.status = 5;
                    task.verifyApkFile(task.saveFile.getAbsolutePath());

                    fileSize = task.saveFile.length();
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, reports error code 4 with the
                // encoded message.
                Logger.logValues("ssp_downloader", task.downloadKey, "file download exception.", e);
                task.reportError("code:4;msg:exec_err_" + CommonUtils.urlEncode(e.getMessage()));
            }
        } else {
            task.reportError("code:2;msg:" + strerror);
        }
    }

    /**
     * 准备下载数据.
     */
    void prepare(@NonNull final ApkDownloadConfig downloadInfo, @NonNull final DownloadReporter report) {
        // Binds the config, key and listener first, so the early returns still leave a usable
        // task. A missing row or download directory means a fresh download with status 0.
        this.adInfo = downloadInfo;
        this.downloadKey = downloadInfo.getDownloadKey();
        this.listener = report;
        ApkDownloadConfig config = downloadDb.query(downloadKey);
        if (config == null) {
            adInfo.setStatus(0);
            return;
        }
        if (downloadDir == null) {
            adInfo.setStatus(0);
            return;
        }

        saveFile = new File(downloadDir, config.getFileName());
        // A surviving partial file resumes from its on-disk length, not the stored download
        // length. The stored record's URL, name, size and status overwrite the config's values.
        if (saveFile.exists()) {
            downloadedBytes = saveFile.length();
            totalBytes = config.getFileSize();

            if (config.getStatus() == 5) {
                status = 5;
            }
            final long length = this.totalBytes;
            final long lengthh = this.downloadedBytes;
            if (listener != null && adInfo != null) {
                ThreadPools.scheduler().execute(new SizeNotifier(this, length, lengthh));
            }

            adInfo.setDownloadUrl(config.getDownloadUrl());
            adInfo.setStatus(config.getStatus());
            adInfo.setFileName(config.getFileName());
            adInfo.setFileSize(config.getFileSize());
            adInfo.setDownloadLength(config.getDownloadLength());
            adInfo.setRealDt(config.getRealDt());

            downloadDb.update(adInfo);

            prepared = true;
        } else {
            // A row without its file is dropped, so the next run starts fresh.
            downloadDb.delete(downloadKey);
            adInfo.setStatus(0);
        }
    }

    int getStatus() {
        return status;
    }

    /**
     * 获取当前指令状态
     */
    int getControlState() {
        return controlState;
    }

    int getProgressPercent() {
        // Whole percent, truncated: 512 of 2048 bytes gives 25. The result is 0 while the size is
        // unknown.
        int result = 0;
        if (totalBytes > 0) {
            result = (int) (downloadedBytes * 100 / totalBytes);
        }
        return result;
    }

    /**
     * 暂停下载
     */
    void pause() {
        // A finished download cannot be paused. Only controlState is set here; the running loop
        // notices it within one poll and stops the worker.
        if (status == 5) {
            return;
        }
        controlState = 2;

        final float ratio = (float) downloadedBytes / (float) totalBytes;
        final float progress = ratio * 1000.0f / 10.0f;
        if (listener != null && adInfo != null) {
            ThreadPools.scheduler().execute(new ProgressNotifier(this, progress));
        }
    }

    /**
     * 终止下载任务
     */
    void cancel() {
        // Acted on by the polling loop, which removes the file and the row; with no run in
        // progress, nothing else happens.
        controlState = 3;
    }

    /**
     * 开始下载文件
     */
    void start() {
        // Directory problems are reported immediately, as error codes 0 and 1.
        if (downloadDir == null) {
            reportError("code:0;msg:dir_null");
            return;
        }
        if (!downloadDir.exists() && !downloadDir.mkdirs()) {
            reportError("code:1;msg:dir_fail");
            return;
        }

        // controlState 1 clears an earlier pause or cancel before the run starts.
        controlState = 1;
        ThreadPools.backgroundPool().execute(new Runnable() {
            @Override
            public void run() {
                // If another run of this task holds the lock, this request is dropped rather than
                // queued.
                if (lock.tryLock()) {
                    try {
                        runDownload(DownloadTask.this);
                    } finally {
                        lock.unlock();
                    }
                }
            }
        });
    }

    protected synchronized void addDownloadedBytes(long downloaded) {
        // Adds to the total that runDownload polls; synchronized so that concurrent calls do not
        // lose increments.
        this.downloadedBytes += downloaded;
    }

    boolean isPrepared() {
        return prepared;
    }

}
