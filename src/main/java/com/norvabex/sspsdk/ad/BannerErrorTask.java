/*
 * Carries an error code and message so a banner load failure can be handed to the wrapped listener
 * later, when the scheduler runs this task.
 */
package com.norvabex.sspsdk.ad;

class BannerErrorTask implements Runnable {
    final BannerListenerWrapper wrapper;
    final int code;
    final String message;

    BannerErrorTask(BannerListenerWrapper wrapper, int code, String message) {
        this.wrapper = wrapper;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        wrapper.listener.onError(code, message);
    }
}
