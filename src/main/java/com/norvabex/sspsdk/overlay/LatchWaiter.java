package com.norvabex.sspsdk.overlay;

import com.norvabex.sspsdk.thread.ThreadPools;

import java.util.concurrent.TimeUnit;

/**
 * Waits for the load latch, then shows the dialog.
 */
class LatchWaiter implements Runnable {
    final WelfareDialog owner;

    LatchWaiter(WelfareDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            // Waits at most 1500 ms; on timeout the dialog is never shown. Interruption and other
            // exceptions are swallowed here.
            if (owner.loadLatch.await(1500, TimeUnit.MILLISECONDS)) {
                ThreadPools.scheduler().execute(new Runnable() {
                    @Override
                    public void run() {
                        WelfareDialog.showDialog(owner);
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
