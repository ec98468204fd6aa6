package com.norvabex.sspsdk.download2;

import android.os.HandlerThread;

class ReminderThread extends HandlerThread {

    final ReminderQueue queue;

    ReminderThread(ReminderQueue queue, String name) {
        super(name);
        this.queue = queue;
    }

    @Override
    protected void onLooperPrepared() {
        // Until this runs, queue.handler is null and processNext schedules nothing, so what was
        // added meanwhile is scheduled here.
        synchronized (queue) {
            queue.handler = new ReminderHandler(this, queue.thread.getLooper());
            queue.processNext();
        }
    }
}
