package com.norvabex.sspsdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * The SDK's persisted settings: "dev" holds config and device values, "spa" the splash cache.
 */
public final class AppPrefs {
    private static final String DEV_FILE = "qy_sdk_dev";
    private static final String SPA_FILE = "qy_sdk_spa";
    private static final String KEY_COLD_START = "fcs";

    private static volatile AppPrefs instance;
    private static Boolean firstColdStart;

    private final Context context;
    private final SharedPreferences dev;
    private final SharedPreferences spa;

    private AppPrefs(Context context) {
        this.context = context;
        dev = context.getSharedPreferences(DEV_FILE, Context.MODE_PRIVATE);
        spa = context.getSharedPreferences(SPA_FILE, Context.MODE_PRIVATE);
    }

    public static AppPrefs getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppPrefs prefs = instance;
        if (prefs == null || prefs.context != appContext) {
            synchronized (AppPrefs.class) {
                if (instance == null || instance.context != appContext) {
                    instance = new AppPrefs(appContext);
                }
                prefs = instance;
            }
        }
        return prefs;
    }

    public String getDevString(String key) {
        return dev.getString(key, null);
    }

    public String getDevString(String key, String def) {
        return dev.getString(key, def);
    }

    public void putDevString(String key, String value) {
        dev.edit().putString(key, value).apply();
    }

    public void putDevStrings(Map<String, String> values) {
        putAll(dev, values);
    }

    public String getSpaString(String key) {
        return spa.getString(key, null);
    }

    public void putSpaString(String key, String value) {
        spa.edit().putString(key, value).apply();
    }

    public void putSpaStrings(Map<String, String> values) {
        putAll(spa, values);
    }

    /**
     * True in the first process after install, false in every later one.
     */
    public boolean isFirstColdStart() {
        synchronized (AppPrefs.class) {
            if (firstColdStart == null) {
                firstColdStart = !dev.contains(KEY_COLD_START);
                if (firstColdStart) {
                    putDevString(KEY_COLD_START, "1");
                }
            }
            return firstColdStart;
        }
    }

    private static void putAll(SharedPreferences prefs, Map<String, String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }
}
