package com.norvabex.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.remote.SimulatorDetectService;
import com.norvabex.sspsdk.storage.AppPrefs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        init(QySdkConfig.newAdConfig().appId("test_app").build());
        return QySdk.getAdClient().createAdNative(RuntimeEnvironment.getApplication());
    }

    /** Starts the stand-in server (once) and inits the SDK against it with the host app's config. */
    public static void init(QySdkConfig config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (server == null) {
            server = AdServer.start(0);
            AppPrefs.getInstance(app).putDevString("dmu", server.getMixerUrl());
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SimulatorDetectService.class),
                Robolectric.setupService(SimulatorDetectService.class).onBind(null));
        QySdk.init(app, config);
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

    /**
     * Runs the main looper and moves its clock on until the condition holds or ms have passed on
     * it: stepMs at a time, with sleepMs of real time after each step (the simulated player's
     * position follows the clock, its progress timer and the pollers the real time); returns the
     * condition.
     */
    public static boolean playUntil(Callable<Boolean> condition, long ms, long stepMs, long sleepMs)
            throws Exception {
        for (long t = 0; t < ms && !condition.call(); t += stepMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            Thread.sleep(sleepMs);
        }
        return condition.call();
    }

    /** Plays at about real speed until the condition holds or the time is up; returns the condition. */
    public static boolean playUntil(Callable<Boolean> condition, long ms) throws Exception {
        return playUntil(condition, ms, 50, 50);
    }

    /** Holds once the list (of callbacks, say) holds the item. */
    public static Callable<Boolean> has(final List<?> list, final Object item) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.contains(item);
            }
        };
    }

    /** A native ad's interaction listener that records each callback in calls: clicked, button, show or close. */
    public static IQyNativeAd.IQyNativeAdInteractionListener recorder(final List<String> calls) {
        return new IQyNativeAd.IQyNativeAdInteractionListener() {
            public void onAdClicked(View view, IQyNativeAd ad) {
                calls.add("clicked");
            }

            public void onAdButtonClick(View view, IQyNativeAd ad) {
                calls.add("button");
            }

            public void onAdShow(IQyNativeAd ad) {
                calls.add("show");
            }

            public void onAdClose(IQyNativeAd ad) {
                calls.add("close");
            }
        };
    }

    /** Runs the main looper until the list holds the item; fails, naming what it holds, if it doesn't by then. */
    public static void awaitItem(List<?> list, Object item, long timeoutMs) throws Exception {
        assertTrue(list + " lacks " + item, idleUntil(has(list, item), timeoutMs));
    }

    /** Starts the download of the server's file as a click does, with the listener subscribed to its states. */
    public static ApkDownloadConfig startDownload(String apkName, String appName, String file,
            DownloadManager.StatusListener listener) {
        ApkDownloadConfig config = new ApkDownloadConfig.Builder().setApkName(apkName).setAppName(appName)
                .setDownloadUrl(server.getBaseUrl() + "/creative/" + file).setExtraJson("{}").build();
        DownloadManager.getInstance().subscribeStatus(config, listener);
        assertEquals(1, DownloadManager.getInstance().startDownload(config));
        return config;
    }

    /** The system's part of an install: the package appears and PACKAGE_ADDED is broadcast. */
    public static void installPackage(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
    }

    /** Checks that the SDK started an activity of the class, and returns its intent. */
    public static Intent started(Class<? extends Activity> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until an activity is started, from any thread; returns its intent, or null. */
    public static Intent awaitStarted(long timeoutMs) throws Exception {
        final List<Intent> started = new ArrayList<>();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return intent != null && started.add(intent);
            }
        }, timeoutMs);
        return started.isEmpty() ? null : started.get(0);
    }

    /**
     * The host's part: Robolectric's MediaPlayer plays the server's path (for a video the SDK asks
     * with "?pv=0.2" appended) as a video of the given length that starts rendering at once.
     */
    public static void addVideo(String path, int durationMs, int preparationDelayMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.getBaseUrl() + path),
                video(durationMs, preparationDelayMs));
    }

    /** The host's part: Robolectric's MediaPlayer plays any source as such a video. */
    public static void playAnySourceAsVideo(int durationMs, int preparationDelayMs) {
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

    /** The host's part: a TextureView gets no surface by itself, so the first one under root is handed one. */
    public static void giveSurface(View root, int width, int height) {
        find(root, TextureView.class).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
    }

    /** Adds the device's sensors of the types, there before the SDK looks for them; returns the sensor manager's shadow. */
    public static ShadowSensorManager addSensors(int... types) {
        ShadowSensorManager device = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) {
            device.addSensor(ShadowSensor.newInstance(type));
        }
        return device;
    }

    /**
     * A person shaking the phone from t on: it turns (magnetometer), then the first readings of the
     * accelerometer's sequence come 100 ms apart: swing sideways (over 12 m/s²), turn back, swing
     * the other way.
     */
    public static void shake(long t, int readings) {
        send(Sensor.TYPE_MAGNETIC_FIELD, t, 0f, 20f, -40f);
        float[][] motion = {{0f, 0f, 9.8f}, {0f, 9.8f, 0f}, {15f, 0f, 0f}, {0f, 0f, 9.8f}, {0f, 9.8f, 0f},
            {-15f, 0f, 0f}};
        for (int i = 0; i < readings; i++) {
            send(Sensor.TYPE_ACCELEROMETER, t + i * 100_000_000L, motion[i]);
        }
    }

    /** Sends a reading to the listeners of the device's sensor of the type. */
    public static void send(int type, long timestampNs, float... values) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(values).setTimestamp(timestampNs).build(), sensor);
    }

    /** A person's tap at (x, y) in the view, held for pressMs. */
    public static void tap(View view, float x, float y, long pressMs) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + pressMs, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view of the type under view, itself included. */
    public static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null, false);
    }

    /** The first TextView under view whose text is the given one. */
    public static TextView findText(View view, String text) {
        return find(view, TextView.class, text, true);
    }

    /** The first view of the type (a TextView) under view whose text starts with the given one. */
    public static <T extends TextView> T findTextStart(View view, Class<T> type, String start) {
        return find(view, type, start, false);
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
