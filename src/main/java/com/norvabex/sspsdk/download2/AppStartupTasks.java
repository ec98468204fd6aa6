/*
 * Runs one-time SDK setup after app start, in every process except one whose cached name ends with
 * "qysdk_simd". On API 28 and above it may give WebView a per-process data directory suffix. It
 * then posts delayed messages to a SafeHandler on ThreadPools.tempLooper(): message 1 refreshes
 * DeviceInfo, and message 2, queued only in the first process, records a DAU stat event and
 * touches ConfigManager.
 */
package com.norvabex.sspsdk.download2;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.webkit.WebView;

import com.norvabex.sspsdk.ad.SdkGlobals;
import com.norvabex.sspsdk.feedback2.SafeHandler;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.stats.ConfigManager;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.tracking.EventType;
import com.norvabex.sspsdk.tracking.PingbackManager;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * App启动后进行的初始化操作
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppStartupTasks {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void initialize() {
        if (AppContext.getCachedProcessName().endsWith("qysdk_simd")) {
            return;
        }

        // The process check comes first, so the excluded process never sets the flag;
        // compareAndSet lets only the first caller continue, even across threads.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }

        if (Build.VERSION.SDK_INT >= 28) {
            // 在各个进程里分别对 WebView 使用 setDataDirectorySuffix 进行初始化。
            String processName = AppContext.getProcessName();
            String cachedProcessName = AppContext.getCachedProcessName();
            // The suffix is set only when both names are non-empty and differ; an empty result
            // from either lookup counts as a match and skips it.
            boolean isEqualsProcessName = "".equals(processName) || "".equals(cachedProcessName) || processName.equals(cachedProcessName);
            if (!isEqualsProcessName) {
                try {
                    String processNameFinal = AppContext.getCachedProcessName();
                    if (TextUtils.isEmpty(processNameFinal)) {
                        processNameFinal = AppContext.getAppContext().getPackageName();
                    }
                    WebView.setDataDirectorySuffix(processNameFinal);
                } catch (Error error) {
                    Logger.logError("ssp_server", "WebKit init occured exception, WebKit has initlized", error);
                }
            }
        }

        // Delays are in milliseconds; message 2 waits 8044 ms when SdkGlobals.isQcApp() is true,
        // and 980 ms otherwise.
        handler.sendEmptyMessageDelayed(1, 513L);
        if (AppContext.isFirstProcess()) {
            handler.sendEmptyMessageDelayed(2, SdkGlobals.isQcApp() ? 8044L : 980L);
        }
    }

    private static final SafeHandler.MessageListener messageCallback = new SafeHandler.MessageListener() {
        @Override
        public void onMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // init常驻的 deviceInfo
                    DeviceInfo.getInstance().detectHarmonyOs();
                    DeviceInfo.getInstance().updateDefaultUserAgentInBackground();
                }
                break;

                case 2: {
                    // ST_SSP_DAU_INFO
                    Map<String, String> map = new HashMap<>(1);
                    map.put("process", AppContext.getCachedProcessName());

                    PingbackManager.getInstance().recordStatEvent(EventType.ST_SSP_DAU_INFO, map);
                    // The returned instance is discarded; the call matters only for what
                    // getInstance does itself.
                    ConfigManager.getInstance();
                }
                break;
            }
        }
    };
    /**
     * Declared after messageCallback because static fields initialize in text order; placed
     * earlier, this handler would receive a null listener.
     */
    private static final Handler handler = new SafeHandler(ThreadPools.tempLooper(), messageCallback);
}
