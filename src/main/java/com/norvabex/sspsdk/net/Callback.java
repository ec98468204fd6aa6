package com.norvabex.sspsdk.net;

/**
 * The callback to notify caller networking result when done.
 */

public interface Callback {
    /**
     * The two overloads differ by first argument: a url String or an int error code.
     */
    void onResult(String url, Range range);

    void onResult(int errorCode, Range range);

    class Range {
        public int start;
        public int end;
    }
}
