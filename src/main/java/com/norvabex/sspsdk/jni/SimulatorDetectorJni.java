/*
 * Loads the native library when the class initialises; a failed load is only logged, so later
 * native calls throw instead.
 */
package com.norvabex.sspsdk.jni;

public class SimulatorDetectorJni {
    static {
        try {
            System.loadLibrary("qysdk_simd");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static native boolean isSimulator();
    public static native int ticket();
}
