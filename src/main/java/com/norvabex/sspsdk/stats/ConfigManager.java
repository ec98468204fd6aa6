package com.norvabex.sspsdk.stats;

import com.norvabex.sspsdk.download2.DownloadManager;

/**
 * Created once in the first process at start; creating it loads the download and install config,
 * which checks installed apps and starts install attribution.
 */
public final class ConfigManager {
    private static volatile ConfigManager instance;

    private ConfigManager() {
        DownloadManager.getInstance();
    }

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }
}
