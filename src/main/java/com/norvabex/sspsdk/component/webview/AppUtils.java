/*
 * Static helpers for the ad webview components. They check whether an app is installed, launch it
 * or open a deep link with a launch-intent fallback, install a downloaded APK, dim an activity
 * window, locate the SDK's storage folders and parse strings leniently. isAppInstalled, installApk
 * and getPackageInfo2 reach the platform through AppContext.getAppContext(), so that context must
 * be ready before they run. The install, launch, lookup and window methods catch their own
 * exceptions and return false, null or nothing, logging some of them. setWindowAlpha is the step
 * that DeveloperInfoSpan and PopupDismissListener use to dim the host window and later restore it.
 */
package com.norvabex.sspsdk.component.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.ViewUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public class AppUtils {

    /**
     * 判断应用是否已安装
     *
     * @param packageName 应用包名
     * @return 应用安装状态 true：已安装；false：未安装；
     */
    public static boolean isAppInstalled(@Nullable String packageName) {
        // isNullOrEmpty also rejects whitespace and the literal text "null", so the package name
        // "null" is reported as not installed without asking PackageManager.
        if (isNullOrEmpty(packageName)) {
            return false;
        }
        try {
            PackageManager pm = AppContext.getAppContext().getPackageManager();
            // getPackageInfo throws NameNotFoundException for a package that is not installed; the
            // catch below turns that, and any other failure, into false.
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            return info != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static void installApk(String path) {
        try {
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            File sdFile = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the host package name plus ".qy.fileprovider" and must match a
                // provider declared in the manifest whose paths cover this file; otherwise
                // getUriForFile throws and the error is only logged.
                final Uri uri = FileProvider.getUriForFile(
                        AppContext.getAppContext(),
                        AppContext.getAppContext().getPackageName() + ".qy.fileprovider",
                        sdFile);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                Uri uri = Uri.fromFile(sdFile);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            // addFlags keeps the read-permission flag set above, and NEW_TASK is required because
            // the application context, not an activity, starts the installer.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getAppContext().startActivity(installIntent);
        } catch (Exception e) {
            Logger.logError("ssp_apk", "install apk ex:", e);
        }
    }

    /**
     * 唤起 app
     * @param context 上下文
     * @param deepLink deeplink
     * @param pkgName 应用包名
     * @return true，唤起包含失败降级 false，唤起失败
     */
    public static boolean openDeepLink(boolean useNewDeeplink,
                                       @NonNull Context context,
                                       @NonNull String deepLink,
                                       @Nullable String pkgName) {
        // With an empty deepLink it launches pkgName instead, or returns false if that is empty
        // too. useNewDeeplink only changes flags: true also clears the target task and adds single
        // top. When no activity handles the link, startActivity throws and the result is false.
        try {
            if (TextUtils.isEmpty(deepLink)) {
                if (!TextUtils.isEmpty(pkgName)) {
                    return launchApp(context, pkgName);
                }
                return false;
            }
            final Intent waiIntent = new Intent(Intent.ACTION_VIEW);
            waiIntent.setData(Uri.parse(deepLink));
            if (!useNewDeeplink) {
                waiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                waiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            // Any exception, including ActivityNotFoundException when nothing handles the URI,
            // goes to the catch and yields false.
            context.startActivity(waiIntent);
            return true;
        } catch (Exception e) {
            Logger.logError("ssp_apk", "deepLink: ", e);
            return false;
        }
    }

    /**
     * Starts the package's launcher activity; getLaunchIntentForPackage returns null when the
     * package is not installed or has no launcher entry, which gives false without an exception.
     */
    public static boolean launchApp(@NonNull Context context, @NonNull String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent waiIntent = pm.getLaunchIntentForPackage(pkgName);
            if (waiIntent == null) {
                return false;
            }
            waiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(waiIntent);
            return true;
        } catch (Exception e) {
            Logger.logError("ssp_apk", "deepLink: ", e);
            return false;
        }
    }

    /**
     * Returns null for an empty name, a missing context or PackageManager, or a package that is
     * not installed; flag goes to PackageManager unchanged, e.g. 0 for basic info only.
     */
    public static PackageInfo getPackageInfo2(String packageName, int flag) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        PackageInfo packageInfo = null;
        try {
            Context context = AppContext.getAppContext();
            if (context != null) {
                PackageManager manager = context.getPackageManager();
                if (manager != null) {
                    packageInfo =  manager.getPackageInfo(packageName, flag);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return packageInfo;
    }

    /**
     * set window alpha
     *
     * @param bgAlpha 窗口透明度
     * @param context 一般为Activity的context
     */
    public static void setWindowAlpha(float bgAlpha, Context context) {
        try {
            // alpha applies to the whole activity window, from 0 (transparent) to 1 (opaque);
            // nothing happens when ViewUtils.getActivity returns null, and any failure is ignored.
            final Activity activity = ViewUtils.getActivity(context);
            if (activity == null) {
                return;
            }
            final Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.alpha = bgAlpha;
            window.setAttributes(params);
        } catch (Exception e) {
        }

    }

    /**
     * Returns null only for a null context; the folder is not created here, so callers must make
     * it before writing into it.
     */
    public static File getApkDir(@NonNull Context context) {
        if (context == null) {
            return null;
        }
        return new File(context.getExternalFilesDir(null), ".issp_apk");
    }

    /**
     * Unlike getApkDir there is no null check, so a null context throws here instead of returning
     * null.
     */
    public static File getImageDir(@NonNull Context context) {
        return new File(context.getExternalCacheDir(), ".issp_image");
    }

    public static File getSplashDir(@NonNull Context context) {
        // saved during the entire life cycle of the app. Files will be automatically deleted after
        // uninstallation.
        return new File(context.getFilesDir(), ".issp_splash");
    }

    /**
     * Internal cache folder; a null context returns null, as in getApkDir.
     */
    public static File getLogDir(@NonNull Context context) {
        if (context == null) {
            return null;
        }
        return new File(context.getCacheDir(), ".issp_log");
    }

    /**
     * @param value 待校验字符串
     *
     * @return true, null or "".equals(value.trim()) or "null".equals(value.trim())
     */
    public static boolean isNullOrEmpty(@Nullable String value) {
        // Example: "  null " trims to "null" and counts as empty, while "NULL" does not, because
        // equals is case-sensitive.
        return null == value || "".equals(value.trim()) || "null".equals(value.trim());
    }

    @NonNull
    public static byte[] toUtf8Bytes(@NonNull String content) {
        // StandardCharsets exists from API 19; older releases look the charset up by name, and the
        // empty array returned on failure keeps the result non-null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return content.getBytes(StandardCharsets.UTF_8);
        } else {
            try {
                return content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return new byte[]{};
        }
    }

    public static long parseLongOrDefault(@Nullable String input, long defaultValue) {
        if (isNullOrEmpty(input)) {
            return defaultValue;
        }
        // Input is not trimmed here, so "12 " passes the check above and then fails to parse,
        // returning the default value, as does any non-numeric text.
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Single-method callback that delivers a long result.
     */
    public interface LongCallback {
        void onResult(long value);
    }

    /**
     * Public static slot shared by every caller in the process; assigning it replaces any earlier
     * callback.
     */
    public static LongCallback callback;
}
