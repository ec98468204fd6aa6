package com.norvabex.sspsdk.thread;

final class LogPool extends ThreadPoolBase {
    static final LogPool INSTANCE = new LogPool();

    @Override
    public void configure() {
        threadFactory = new NamedThreadFactory("log");
    }
}
