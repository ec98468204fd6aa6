package com.norvabex.sspsdk.stats;

/**
 * An installed package and its first install time (milliseconds, as text).
 */
public class AppInfo {
    public final String packageName;
    public final String firstInstallTime;

    public AppInfo(String packageName, String firstInstallTime) {
        this.packageName = packageName;
        this.firstInstallTime = firstInstallTime;
    }
}
