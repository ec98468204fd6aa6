package com.norvabex.sspsdk.thread;

final class ImagePool extends ThreadPoolBase {
    static final ImagePool INSTANCE = new ImagePool();

    @Override
    public void configure() {
        threadFactory = new NamedThreadFactory("image");
    }
}
