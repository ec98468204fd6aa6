/*
 * Delivers a reward request failure to the listener held by the originating callback when the
 * scheduler runs this task.
 */
package com.norvabex.sspsdk.ad;

class RewardErrorTask implements Runnable {
    final RewardAdCallback callback;
    final int code;
    final String message;

    RewardErrorTask(RewardAdCallback callback, int code, String message) {
        this.callback = callback;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        callback.listener.onError(code, message);
    }
}
