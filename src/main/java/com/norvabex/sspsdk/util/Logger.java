/*
 * Static gate over android.util.Log. Level 0 prints everything, 1 warnings and errors, 2 errors
 * only, and the default 3 prints nothing. Most helpers pass through logError.
 */
package com.norvabex.sspsdk.util;

import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.util.Log;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Logger {
    /**
     * 日志级别
     * 0：dev
     * 1：debug
     * 2：error
     * 3：不打印日志
     */
    private static int level = 3;

    public static void setLevel(int level) {
        Logger.level = level;
    }

    public static boolean isDebug() {
        // Only level 1 counts as debug, so level 0 prints more but does not turn on the
        // WrappedRunnable statistics.
        return level == 1;
    }

    public static void logWarning(String tag, String msg, @Nullable Throwable tr) {
        if (level > 1) {
            return;
        }
        Log.w(tag, msg, tr);
    }

    public static void logStackTrace(String msg) {
        logError("ssp_sdk", msg, new Throwable());
    }

    public static void logValues(String tag, Object... values) {
        // Values print only at level 0, joined with spaces and logged at error priority.
        if (level > 0) {
            return;
        }
        try {
            StringBuilder builder = new StringBuilder();
            for (Object value : values) {
                builder.append(value).append(" ");
            }
            Log.e(tag, builder.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void logMessage(String tag, String msg) {
        logError(tag, msg, null);
    }

    public static void logException(String msg, Throwable tr) {
        logError("ssp_sdk", msg, tr);
    }

    public static void logError(String tag, String msg, @Nullable Throwable tr) {
        // A null tag or message drops the entry at every level.
        if (tag == null || msg == null) {
            return;
        }
        if (level > 2) {
            return;
        }
        Log.e(tag, msg, tr);
    }

}
