package com.norvabex.sspsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.norvabex.sspsdk.remote.SimulatorDetectService;
import com.norvabex.sspsdk.storage.AppPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.Callable;

import adserver.AdServer;

/**
 * The host app's part for tests: starts the stand-in ad server, points the SDK at it through its
 * stored mixer URL, inits the SDK and runs the main looper while waiting.
 */
public final class TestHost {
    public static AdServer server;

    private TestHost() {
    }

    /** Starts the stand-in server and inits the SDK against it; returns a new ad loader. */
    public static IQYNative start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = AdServer.start(0);
            AppPrefs.getInstance(app).putDevString("dmu", server.getMixerUrl());
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SimulatorDetectService.class),
                Robolectric.setupService(SimulatorDetectService.class).onBind(null));
        QySdk.init(app, QySdkConfig.newAdConfig().appId("test_app").build());
        return QySdk.getAdClient().createAdNative(app);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    /** Waits until the stand-in server has logged a request whose path and query hold the text. */
    public static boolean serverGot(final String text, long timeoutMs) throws Exception {
        return idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String entry : server.getRequestLog()) {
                    if (entry.contains(text)) {
                        return true;
                    }
                }
                return false;
            }
        }, timeoutMs);
    }

    static void stopServer() throws IOException {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
