package com.norvabex.example;

import com.norvabex.sspsdk.IQYNative;

/**
 * The host app's part for this ad type.
 */
class DownloadExample {
    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
    }
}
