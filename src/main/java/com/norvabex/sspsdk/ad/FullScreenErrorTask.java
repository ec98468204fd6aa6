/*
 * Delivers a full-screen request failure to the listener held by the originating callback when the
 * scheduler runs this task.
 */
package com.norvabex.sspsdk.ad;

class FullScreenErrorTask implements Runnable {
    final FullScreenAdCallback callback;
    final int code;
    final String message;

    FullScreenErrorTask(FullScreenAdCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        callback.listener.onError(code, message);
    }
}
