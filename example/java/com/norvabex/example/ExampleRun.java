package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.remote.SimulatorDetectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives {@link ExampleActivity} as a device would: creates it, then lets the main looper run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // The host's part: Robolectric runs no service on bindService, so it is handed the binder
        // that the SDK's simulator-check service gives.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SimulatorDetectService.class),
                Robolectric.setupService(SimulatorDetectService.class).onBind(null));
        Robolectric.buildActivity(ExampleActivity.class).setup();
        runMainLooperUntil(new Condition() {
            public boolean met() {
                return QySdk.getAdClient() != null;
            }
        }, 10000);
        runMainLooperFor(1500);
    }

    interface Condition {
        boolean met();
    }

    static void runMainLooperUntil(Condition condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.met() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void runMainLooperFor(long ms) throws InterruptedException {
        runMainLooperUntil(new Condition() {
            public boolean met() {
                return false;
            }
        }, ms);
    }
}
