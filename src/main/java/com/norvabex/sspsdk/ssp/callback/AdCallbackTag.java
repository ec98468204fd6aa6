package com.norvabex.sspsdk.ssp.callback;

/**
 * Declares no members, so implementing it only tags a type.
 */
public interface AdCallbackTag {
}
