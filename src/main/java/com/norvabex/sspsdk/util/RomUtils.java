/*
 * Classifies the device's system build into one of the int constants below, using system
 * properties and the manufacturer string, and caches the result in a static field. Properties are
 * read reflectively by a helper that turns any failure into an empty string, which the checks
 * treat as absent. A separate helper vibrates the device.
 */
package com.norvabex.sspsdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;

import com.norvabex.sspsdk.component.webview.AppUtils;

import java.lang.reflect.Method;

/**
 * 用于识别手机厂商
 */
public class RomUtils {
    private static int romType = -1;

    public final static int UNKNOWN_TYPE = 0;

    // huawei
    public final static int EMUI = 1;
    public final static int HUAWEI_APP_MARKET = 5;

    // vivo
    public final static int VIVO = 2;

    // oppo
    public final static int COLOR_OS = 3;

    // xiaomi
    public final static int XIAOMI_MIUI = 4;

    public static int getRomType() {
        try {
            // -1 means not yet detected. If a check below throws, romType keeps its last value, so
            // -1 can be returned and detection retried next call.
            if (romType != -1) {
                return romType;
            }

            // Checks run in order and the first match wins, so a device with the emui property is
            // EMUI even if its manufacturer is oppo.
            if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui"))) {
                romType = EMUI;

                if ("honor".equalsIgnoreCase(Build.MANUFACTURER)) {
                    if (AppUtils.isAppInstalled("com.hihonor.appmarket")) {
                        romType = HUAWEI_APP_MARKET;
                    }
                }
            } else if ("oppo".equalsIgnoreCase(Build.MANUFACTURER)) {
                romType = COLOR_OS;
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version"))) {
                romType = VIVO;
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
                romType = XIAOMI_MIUI;
            } else {
                romType = UNKNOWN_TYPE;
            }
        } catch (Exception e) {
        }
        return romType;
    }


    private static String getSystemProperty(String propName) {
        String line;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get;
            get = c.getMethod("get", String.class, String.class);
            // The "" default makes a missing property come back empty.
            line = (String) get.invoke(c, propName, "");
        } catch (Throwable e) {
            return "";
        }
        return line;
    }

    public static void vibrate() {
        Vibrator manager = (Vibrator) AppContext.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 milliseconds.
        if (manager != null) manager.vibrate(100);
    }
}
