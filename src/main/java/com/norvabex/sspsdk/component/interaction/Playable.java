package com.norvabex.sspsdk.component.interaction;

/**
 * A view whose animation or sensing can be started and stopped by its owner.
 */
public interface Playable {
    void start();

    void stop();
}
