package com.norvabex.sspsdk.thread;

final class NetworkPool extends ThreadPoolBase {
    static final NetworkPool INSTANCE = new NetworkPool();

    @Override
    public void configure() {
        threadFactory = new NamedThreadFactory("network");
    }
}
