package com.norvabex.sspsdk.fullscreen;

/**
 * Result of one step of loading a full-screen ad.
 */
interface FullScreenAdListener<T> {
    void onSuccess(T t);

    void onError(int code, String msg);
}
