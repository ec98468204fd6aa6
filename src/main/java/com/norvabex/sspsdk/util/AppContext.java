/*
 * Holds the application Context and process-level state for the SDK, and init must run before
 * anything else reads it. init stores the Application and tries the cross-process file lock. It
 * records the configured process name and registers activity callbacks. These callbacks count
 * started activities and push a boolean to foreground listeners when the count moves between zero
 * and one. The two process-name getters resolve the configured name and the current process name.
 */
package com.norvabex.sspsdk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import com.norvabex.sspsdk.download2.ActivityLifecycleAdapter;
import com.norvabex.sspsdk.feedback2.Callback;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AppContext {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    @Nullable
    private static String processName;
    private static String cachedProcessName;
    private static final ProcessLock processLock = new ProcessLock();
    private static boolean firstProcess;

    /* front background listener */
    private static final CopyOnWriteArraySet<Callback<Boolean>> foregroundListeners = new CopyOnWriteArraySet<>();
    private static boolean foreground = true;

    /* for count first activity size */
    private final static Set<Integer> activeActivityIds = new HashSet<>();

    public static void init(Context context, @Nullable String managerProcessName) {
        if (context instanceof Application) {
            appContext = context;
        } else {
            // Later in init this context is cast to Application, so getApplicationContext must
            // return an Application here.
            appContext = context.getApplicationContext();
        }

        // Only the process that gets the lock on process.lock sees true. Other processes of the
        // app see false while that lock is held.
        firstProcess = processLock.tryAcquire(appContext);
        processName = managerProcessName;

        ((Application) appContext).registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                try {
                    foreground = false;
                    int afterSize = activeActivityIds.size();
                    // Activities are keyed by hash code in a set, so starting an activity that is
                    // already counted leaves the size unchanged and sends nothing.
                    activeActivityIds.add(activity.hashCode());
                    int activeSize = activeActivityIds.size();
                    // Only the move from zero to one started activity notifies, with false, the
                    // same value just stored in foreground.
                    if (activeSize == 1) {
                        notifyForeground(false);
                    }
                } catch (Exception e) {
                    Logger.logError("ssp_ctx", "onActivityStarted", e);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                try {
                    activeActivityIds.remove(activity.hashCode());
                    // Only when the last counted activity stops are the flag and the listeners set
                    // to true.
                    if (activeActivityIds.isEmpty()) {
                        foreground = true;
                        notifyForeground(true);
                    }
                } catch (Exception e) {
                    Logger.logError("ssp_ctx", "onActivityStopped", e);
                }
            }
        });

        activeActivityIds.size();
        getCachedProcessName();
        getProcessName();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 获得应用配置的进程名称
     *
     */
    @NonNull
    public static String getProcessName() {
        // A non-empty name passed to init wins. Otherwise the processName from the package
        // manager's ApplicationInfo is looked up and stored.
        if (!TextUtils.isEmpty(AppContext.processName)) {
            return AppContext.processName;
        }
        try {
            AppContext.processName = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0).processName;
        } catch (Exception e) {
            AppContext.processName = null;
        }
        // Returns an empty string rather than null when the lookup fails, to keep the NonNull
        // contract.
        return processName == null ? "" : processName;
    }

    /**
     * 获得当前进程名称，结果会被缓存
     */
    public static String getCachedProcessName() {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }
        String name = "";
        try {
            // API 28 and newer have a public getter. Older levels call
            // ActivityThread.currentProcessName through reflection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                name = Application.getProcessName();
            } else {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                @SuppressLint("PrivateApi") Method methodGetProcessName
                        = activityThread.getDeclaredMethod("currentProcessName");
                name = (String) methodGetProcessName.invoke(null);
            }
        } catch (Exception e) {
        }
        if (name == null) {
            name = "";
        }
        // An empty result is stored but fails the isEmpty check above, so the lookup is retried on
        // the next call.
        cachedProcessName = name;
        return cachedProcessName;
    }
    public static void addForegroundListener(Callback<Boolean> listener) {
        foregroundListeners.add(listener);
        // The new listener receives the current value at once, on the calling thread.
        listener.onResult(foreground);
    }

    public static void removeForegroundListener(Callback<Boolean> listener) {
        foregroundListeners.remove(listener);
    }

    public static boolean isFirstProcess() {
        return firstProcess;
    }

    static void notifyForeground(boolean value) {
        // Because the set is copy-on-write, listeners can add or remove themselves during this
        // loop, and duplicate registrations are ignored.
        for (Callback<Boolean> callback : foregroundListeners) {
            callback.onResult(value);
        }
    }
}
