package com.norvabex.sspsdk.thread;

final class BackgroundPool extends ThreadPoolBase {
    static final BackgroundPool INSTANCE = new BackgroundPool();

    @Override
    public void configure() {
        threadFactory = new NamedThreadFactory("background");
    }
}
