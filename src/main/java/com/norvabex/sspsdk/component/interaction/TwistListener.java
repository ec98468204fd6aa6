package com.norvabex.sspsdk.component.interaction;

/**
 * Called once when the device has turned as far as the twist view's trigger angle.
 */
public interface TwistListener {
    void onTwist();
}
