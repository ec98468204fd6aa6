/*
 * Maps ad interaction types to integer codes; getCode returns the code, and UNKNOWN uses -1.
 */
package com.norvabex.sspsdk.type;

import android.support.annotation.RestrictTo;

/**
 * 广告交互方式。
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum AdInteractType {
    UNKNOWN(-1),
    DEFAULT(0),
    DIRECT_DOWNLOAD(11),
    /**
     * deeplink
     */
    DEEPLINK(14),
    REGISTRATION(67);

    private final int code;

    AdInteractType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
