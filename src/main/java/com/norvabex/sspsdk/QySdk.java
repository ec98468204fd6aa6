/*
 * Entry point that builds one process-wide QyClient from a QySdkConfig and a Context, either
 * directly or on a background pool with the outcome reported through InitCallBack. Both init
 * variants must be called on the main thread with a non-empty appId. They share the sInit flag and
 * the sQyClient field, so the first accepted call wins and later calls return the existing client
 * or return without invoking the callback. getAdClient reads sQyClient directly, so it returns
 * null until construction has finished.
 */
package com.norvabex.sspsdk;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.Keep;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.thread.ThreadPools;

/**
 * Sdk v1.16.001
 */
@Keep
public final class QySdk {
    private static boolean sInit;
    private static QyClient sQyClient;

    public static final String SDK_VERSION = "1.16.001";

    @Keep
    public interface InitCallBack {
        /**
         * 初始化成功，该回调是在主线程，注意不要做大量耗时操作
         */
        @MainThread
        void success();

        /**
         * 初始化失败
         *
         * @param code    错误码
         * @param message 错误描述
         */
        @MainThread
        void fail(int code, String message);
    }

    QySdk() {
    }

    /**
     * SDK 初始化
     *
     * @param context 上下文
     * @param config  SDK配置
     * @return QyClient 入口实例，如果已经初始化，直接获取
     * @throws RuntimeException 运行时异常
     */
    @MainThread
    public static QyClient init(@NonNull final Context context, @NonNull final QySdkConfig config)
            throws RuntimeException {
        if (!isMainThread()) {
            throw new RuntimeException("Wrong Thread! Please init QySdk in main thread.");
        }
        if (context == null || config == null || AppUtils.isNullOrEmpty(config.getAppId())) {
            throw new RuntimeException("param Context/QyAdConfig/appId is null, please check.");
        }
        // If an async init is still running, sInit is already true while sQyClient is unset, so
        // this returns null.
        if (sInit) {
            return sQyClient;
        }
        sQyClient = new QyClient(config, context);

        sInit = true;
        return sQyClient;
    }

    /**
     * SDK 初始化回调处理
     *
     * @param context  上下文
     * @param config   SDK配置
     * @param callBack 回调
     * @throws RuntimeException 运行时异常
     */
    @MainThread
    public static void init(@NonNull final Context context, @NonNull final QySdkConfig config,
                            @NonNull final InitCallBack callBack)
            throws RuntimeException {
        if (!isMainThread()) {
            throw new RuntimeException("Wrong Thread! Please init QySdk in main thread.");
        }
        if (context == null || config == null || AppUtils.isNullOrEmpty(config.getAppId())
                || callBack == null) {
            throw new RuntimeException("Context/QyAdConfig/appId/callBack is null, please check.");
        }
        if (sInit) {
            return;
        }
        // The flag is set before the background work runs, so a second call during construction
        // returns early instead of building another client; postResult clears it on failure so
        // init can be retried.
        sInit = true;

        ThreadPools.backgroundPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    sQyClient = new QyClient(config, context);
                    postResult(callBack, 0, null);
                } catch (Throwable throwable) {
                    // Any Throwable, including errors, becomes code 1, which postResult reports as
                    // fail(400, message); the message may be null.
                    postResult(callBack, 1, throwable.getMessage());
                }
            }
        });

    }

    private static void postResult(final InitCallBack callback, final int code,
                                   final String message) {
        ThreadPools.scheduler().execute(new Runnable() {
            @Override
            public void run() {
                if (code == 0) {
                    callback.success();
                } else {
                    // Clearing the flag here lets a later init call start over after a failed
                    // construction.
                    sInit = false;
                    callback.fail(400, message);
                }
            }
        });
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 获取广告服务对象
     *
     * @return {@link QyClient} 广告服务对象
     */
    @Nullable
    public static QyClient getAdClient() {
        return sQyClient;
    }

}
