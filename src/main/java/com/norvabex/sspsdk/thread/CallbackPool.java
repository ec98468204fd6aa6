package com.norvabex.sspsdk.thread;

final class CallbackPool extends ThreadPoolBase {
    static final CallbackPool INSTANCE = new CallbackPool();

    @Override
    public void configure() {
        threadFactory = new NamedThreadFactory("callback");
    }
}
