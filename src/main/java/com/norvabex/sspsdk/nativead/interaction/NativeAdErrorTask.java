/*
 * Delivers a load error code and message to the loader's listener when run; the loader posts it so
 * the error arrives on the main thread.
 */
package com.norvabex.sspsdk.nativead.interaction;

class NativeAdErrorTask implements Runnable {

    final NativeAdLoaderBase loader;
    final int errorCode;
    final String errorMessage;

    NativeAdErrorTask(NativeAdLoaderBase loader, int errorCode, String errorMessage) {
        this.loader = loader;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        try {
            loader.listener.onError(errorCode, errorMessage);
        } catch (Throwable t) {
            // Exceptions thrown by the listener are ignored.
        }
    }
}
