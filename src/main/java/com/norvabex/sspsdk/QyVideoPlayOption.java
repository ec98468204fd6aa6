/*
 * Enumerates video autoplay policies, each carrying a fixed integer code from 0 to 2 that
 * getOption returns.
 */
package com.norvabex.sspsdk;

import android.support.annotation.Keep;

@Keep
public enum QyVideoPlayOption {

    /**
     * 始终允许自动播放
     */
    ALWAYS(0),
    /**
     * 仅在 WiFi 环境下允许自动播放
     */
    WIFI(1),
    /**
     * 不允许自动播放，需要手动触发播放
     */
    MANUAL(2);

    private final int mValue;

    QyVideoPlayOption(int value) {
        mValue = value;
    }

    public int getOption() {
        return mValue;
    }
}
