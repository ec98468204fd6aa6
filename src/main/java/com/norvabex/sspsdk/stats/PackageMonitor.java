package com.norvabex.sspsdk.stats;

/**
 * Receives package added/removed broadcasts after InstallReceiver has handled them. Nothing reads
 * from it.
 */
public final class PackageMonitor {
    private static final PackageMonitor INSTANCE = new PackageMonitor();

    private PackageMonitor() {
    }

    public static PackageMonitor getInstance() {
        return INSTANCE;
    }

    public void onPackageAdded(String packageName) {
    }

    public void onPackageRemoved(String packageName) {
    }
}
