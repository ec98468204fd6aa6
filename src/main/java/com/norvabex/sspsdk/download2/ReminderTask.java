/*
 * Base for reminder tasks: it holds the app and package names, an optional deeplink, the delay
 * before the next run, and a count of successful runs against a fixed total. Subclasses implement
 * execute; the queue sets the interval, increments the count after a true return and requeues the
 * task while getRemaining is above zero.
 */
package com.norvabex.sspsdk.download2;

abstract class ReminderTask {

    private final String appName;
    private final String packageName;

    private String deeplink;
    /**
     * The default is 60000 ms, but ReminderQueue.add overwrites it for every queued task.
     */
    private int intervalMs = 1000 * 60; //默认60秒

    private final int totalCount;
    private int count = 0;

    ReminderTask(String appName, String packageName, int totalCount) {
        this.appName = appName;
        this.packageName = packageName;
        this.totalCount = totalCount;
    }

    String getAppName() {
        return appName;
    }

    String getPackageName() {
        return packageName;
    }

    String getDeeplink() {
        return deeplink;
    }

    void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    int getIntervalMs() {
        return intervalMs;
    }

    int getRemaining() {
        return totalCount - count;
    }

    void incrementCount() {
        this.count++;
    }

    abstract boolean execute();

    @Override
    public String toString() {
        return "ReminderTask{" +
                "mIndex=" + count +
                ", mAppName='" + appName + '\'' +
                ", mPackageName='" + packageName + '\'' +
                '}';
    }
}
