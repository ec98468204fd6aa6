/*
 * Handler on the reminder thread's looper; every message, whatever its what, runs one pass of the
 * reminder queue that thread holds.
 */
package com.norvabex.sspsdk.download2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ReminderHandler extends Handler {

    final ReminderThread reminderThread;

    ReminderHandler(ReminderThread reminderThread, Looper looper) {
        super(looper);
        this.reminderThread = reminderThread;
    }

    /**
     * 处理队列
     */
    public void handleMessage(Message msg) {
        ReminderQueue.processQueue(reminderThread.queue);
    }
}
