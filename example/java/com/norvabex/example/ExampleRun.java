package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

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
     * The host's part: Robolectric's MediaPlayer plays the server's path (for a video the SDK asks
     * with "?pv=0.2" appended) as a video of the given length that starts rendering at once.
     */
    static void addVideo(String path, int durationMs, int preparationDelayMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + path),
                video(durationMs, preparationDelayMs));
    }

    /** The host's part: Robolectric's MediaPlayer plays any source as such a video. */
    static void playAnySourceAsVideo(int durationMs, int preparationDelayMs) {
        final ShadowMediaPlayer.MediaInfo video = video(durationMs, preparationDelayMs);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return video;
            }
        });
    }

    private static ShadowMediaPlayer.MediaInfo video(int durationMs, int preparationDelayMs) {
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(durationMs, preparationDelayMs);
        video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        return video;
    }

    /**
     * The host's part: Robolectric's TextureView gets no surface by itself, so the first one under
     * root is handed one; returns it, or null where there is none.
     */
    static TextureView giveSurface(View root, int width, int height) {
        TextureView texture = find(root, TextureView.class);
        if (texture != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        }
        return texture;
    }

    /** The host's part: Robolectric's device has a sensor of each type only once it is added. */
    static SensorManager addSensors(int... types) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        for (int type : types) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        return sensors;
    }

    /**
     * The phone as a person shakes it, from the given second on: it turns, swings sideways (over
     * 12 m/s²), turns back and swings the other way, all within half a second.
     */
    static void shake(SensorManager sensors, int second) {
        long t = SystemClock.elapsedRealtimeNanos() + second * 1_000_000_000L;
        send(sensors, Sensor.TYPE_MAGNETIC_FIELD, t, 0f, 20f, -40f);
        float[][] motion = {{0f, 0f, 9.8f}, {0f, 9.8f, 0f}, {15f, 0f, 0f}, {0f, 0f, 9.8f}, {0f, 9.8f, 0f},
            {-15f, 0f, 0f}};
        for (int i = 0; i < motion.length; i++) {
            send(sensors, Sensor.TYPE_ACCELEROMETER, t + i * 100_000_000L, motion[i]);
        }
    }

    private static void send(SensorManager sensors, int type, long timestampNs, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(timestampNs).build());
    }

    /** A person's tap at (x, y) in the view, held for pressMs. */
    static void tap(View view, float x, float y, long pressMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + pressMs, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view of the type under view, itself included. */
    static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null, false);
    }

    /** The first TextView under view whose text is the given one. */
    static TextView findText(View view, String text) {
        return find(view, TextView.class, text, true);
    }

    /** The first TextView under view whose text starts with the given one. */
    static TextView findTextStart(View view, String start) {
        return find(view, TextView.class, start, false);
    }

    private static <T extends View> T find(View view, Class<T> type, String text, boolean whole) {
        if (type.isInstance(view) && (text == null || (whole ? text.contentEquals(((TextView) view).getText())
                : ((TextView) view).getText().toString().startsWith(text)))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text, whole);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
