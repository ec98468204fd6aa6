package com.norvabex.sspsdk.download2;

/**
 * Switch for the download rows registered before a download starts (event type 0 at impression,
 * 5 at click). No setting turns it on, so it stays off.
 */
public final class DownloadSwitch {

    private DownloadSwitch() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
