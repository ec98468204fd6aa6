package com.norvabex.sspsdk.thread;

final class SchedulerHolder {
    static final Scheduler INSTANCE = new Scheduler();
}
