package com.norvabex.sspsdk.ssp.callback;

import android.support.annotation.Keep;
import android.support.annotation.MainThread;

/**
 * Kept through code shrinking so callers can implement it; onError expects the main thread.
 */
@Keep
public interface AdErrorCallback {
    /**
     * error callback.
     *
     * @param code    error code.
     * @param message error message.
     */
    @MainThread
    void onError(int code, String message);
}
