package com.norvabex.sspsdk.ssp.callback;

/**
 * Has no members; implementing it adds no methods to a class.
 */
public interface AdCallbackMarker {
}
