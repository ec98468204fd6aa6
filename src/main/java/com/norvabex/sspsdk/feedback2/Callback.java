package com.norvabex.sspsdk.feedback2;

public interface Callback<T> {
    void onResult(T result);
}
