package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.remote.SimulatorDetectService;
import com.norvabex.sspsdk.storage.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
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
    private static int printedRequests;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.server = AdServer.start(0);
        AppPrefs.getInstance(app).putDevString("dmu", TestHost.server.getMixerUrl());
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
        TestHost.server.stop();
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

    static final Condition NEVER = new Condition() {
        public boolean met() {
            return false;
        }
    };

    static void runMainLooperFor(long ms) throws InterruptedException {
        runMainLooperUntil(NEVER, ms);
    }

    /**
     * Lets the simulated clock and the real one run together until the condition holds or ms have
     * passed on the simulated clock: it moves stepMs at a time, with sleepMs of real time after
     * each step (playback follows the simulated clock, its progress timers the real one).
     */
    static void playUntil(Condition condition, long ms, long stepMs, long sleepMs) throws InterruptedException {
        for (long t = 0; t < ms && !condition.met(); t += stepMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(sleepMs);
        }
    }

    /** Holds once the list (of loaded ads, say) has an entry. */
    static Condition notEmpty(final List<?> list) {
        return new Condition() {
            public boolean met() {
                return !list.isEmpty();
            }
        };
    }

    /** Plays at about real speed until the condition holds or the time is up. */
    static void playUntil(Condition condition, long ms) throws InterruptedException {
        playUntil(condition, ms, 50, 50);
    }

    /** Lets the given time pass at about real speed on the simulated clock too. */
    static void play(long ms) throws InterruptedException {
        playUntil(NEVER, ms, 50, 50);
    }

    /** The callbacks that a part has printed, which its waits look for. */
    static final class Events {
        private final String prefix;
        private final List<String> lines = new ArrayList<>();

        Events(String prefix) {
            this.prefix = prefix;
        }

        /** Prints the line with the part's prefix and records it. */
        void log(String line) {
            synchronized (lines) {
                lines.add(line);
            }
            ExampleActivity.log(prefix + line);
        }

        boolean contains(String line) {
            synchronized (lines) {
                return lines.contains(line);
            }
        }

        int size() {
            synchronized (lines) {
                return lines.size();
            }
        }

        /** Holds once the line has been printed. */
        Condition logged(final String line) {
            return new Condition() {
                public boolean met() {
                    return contains(line);
                }
            };
        }
    }

    /**
     * The host's part: Robolectric's TextureView gets no surface by itself, so the first one under
     * root is handed one; returns it, or null where there is none.
     */
    static TextureView giveSurface(View root, int width, int height) {
        TextureView texture = TestHost.find(root, TextureView.class);
        if (texture != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        }
        return texture;
    }

    /** The host's part: Robolectric's device has a sensor of each type only once it is added. */
    static void addSensors(int... types) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
    }

    /**
     * The phone as a person shakes it, from the given second on: it turns, swings sideways (over
     * 12 m/s²), turns back and swings the other way, all within half a second.
     */
    static void shake(int second) {
        TestHost.shake(SystemClock.elapsedRealtimeNanos() + second * 1_000_000_000L, 6);
    }

    /** Prints the requests the stand-in server got since the last call. */
    static void printServerLog() {
        List<String> log = TestHost.server.getRequestLog();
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
