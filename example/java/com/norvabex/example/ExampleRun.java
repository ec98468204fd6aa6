package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.remote.SimulatorDetectService;
import com.norvabex.sspsdk.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import adserver.AdServer;

/**
 * Drives {@link ExampleActivity} as a device would: starts the stand-in ad server, points the
 * SDK at it through its stored mixer URL, creates the activity, then runs each ad type's part.
 * {@code -Dexample.only=banner,splash} runs only those parts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    static AdServer server;
    private static int printedRequests;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = AdServer.start(0);
        AppPrefs.getInstance(app).putDevString("dmu", server.getMixerUrl());
        // The host's part: Robolectric runs no service on bindService, so it is handed the binder
        // that the SDK's simulator-check service gives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SimulatorDetectService.class),
                Robolectric.setupService(SimulatorDetectService.class).onBind(null));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        runMainLooperUntil(new Condition() {
            public boolean met() {
                return QySdk.getAdClient() != null;
            }
        }, 10000);
        runMainLooperFor(1000);
        IQYNative adNative = QySdk.getAdClient().createAdNative(activity);
        String only = System.getProperty("example.only", "");
        if (runs(only, "splash")) {
            SplashExample.run(activity, adNative);
        }
        if (runs(only, "banner")) {
            BannerExample.run(activity, adNative);
        }
        if (runs(only, "download")) {
            DownloadExample.run(activity, adNative);
        }
        if (runs(only, "landing")) {
            LandingExample.run(activity, adNative);
        }
        if (runs(only, "native")) {
            NativeExample.run(activity, adNative);
        }
        if (runs(only, "fullscreen")) {
            FullScreenExample.run(activity, adNative);
        }
        if (runs(only, "reward")) {
            RewardExample.run(activity, adNative);
        }
        server.stop();
    }

    private static boolean runs(String only, String part) {
        return only.isEmpty() || ("," + only + ",").contains("," + part + ",");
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

    /** Prints the requests the stand-in server got since the last call. */
    static void printServerLog() {
        List<String> log = server.getRequestLog();
        for (int i = printedRequests; i < log.size(); i++) {
            String entry = log.get(i);
            ExampleActivity.log("server got " + (entry.length() > 160 ? entry.substring(0, 160) + "…" : entry));
        }
        printedRequests = log.size();
    }

    /** Lays the view out at the given size, draws it and writes target/example/NAME.png. */
    static void screenshot(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/example");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ExampleActivity.log("screenshot " + file.getPath());
    }

    /** The activity's whole window, as a person would see it. */
    static void screenshot(Activity activity, String name) throws Exception {
        screenshot(activity.getWindow().getDecorView(), 480, 800, name);
    }
}
