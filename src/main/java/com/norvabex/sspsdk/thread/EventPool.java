package com.norvabex.sspsdk.thread;

final class EventPool extends ThreadPoolBase {
    static final EventPool INSTANCE = new EventPool();

    @Override
    public void configure() {
        threadFactory = new NamedThreadFactory("event");
    }
}
