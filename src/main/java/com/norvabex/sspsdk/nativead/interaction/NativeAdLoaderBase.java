/*
 * Shared base for native ad loaders. It keeps the request context, slot and app listener, plus a
 * handler bound to the main looper, so posted load results and errors reach the listener on the
 * main thread.
 */
package com.norvabex.sspsdk.nativead.interaction;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.thread.ThreadPools;

abstract class NativeAdLoaderBase implements AdRequestCallback {

    protected final Handler handler = new Handler(ThreadPools.mainLooper());
    protected final IQYNative.QYNativeAdListener listener;
    protected Context context;
    protected QyAdSlot adSlot;

    NativeAdLoaderBase(Context context, QyAdSlot adSlot, IQYNative.QYNativeAdListener listener) {
        this.context = context;
        this.listener = listener;
        this.adSlot = adSlot;
    }

    /**
     * With no listener, the error is dropped instead of posted.
     */
    @Override
    public void onAdFailed(int errorCode, @NonNull String errorMessage) {
        if (null != listener) {
            handler.post(new NativeAdErrorTask(this, errorCode, errorMessage));
        }
    }
}
