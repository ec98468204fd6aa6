package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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
import android.widget.LinearLayout;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part for banner ads: it loads an image banner, a video banner and an ad-network
 * banner, adds each banner view to the activity, then lets them be seen, plays the video, taps
 * one and closes the others through their close control; then a shake banner and a slide banner,
 * which it shakes and swipes once their hints appear.
 */
class BannerExample {
    private static final List<String> events = new ArrayList<>();

    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        // The host's part: Robolectric's device has an accelerometer and a magnetometer (the shake
        // hint listens to both) only when they are added.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            if (sensors.getDefaultSensor(type) == null) {
                shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
            }
        }
        // The host's part: Robolectric's MediaPlayer plays the banner's video (the SDK asks for it
        // with "?pv=0.2" appended) as a 3 s video that starts rendering at once.
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(3000, 100);
        video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        String videoUrl = ExampleRun.server.getBaseUrl() + "/creative/video.mp4?pv=0.2";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), video);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);

        IQyBanner image = load(activity, adNative, root, "banner_image", QyBannerStyle.QYBANNER_TITLEBELOW);
        IQyBanner videoBanner = load(activity, adNative, root, "banner_video", QyBannerStyle.QYBANNER_FULL);
        IQyBanner adn = load(activity, adNative, root, "banner_adn", QyBannerStyle.QYBANNER_TITLEBELOW);
        load(activity, adNative, root, "banner_adn_empty", QyBannerStyle.QYBANNER_FULL);
        load(activity, adNative, root, "banner_none", QyBannerStyle.QYBANNER_FULL);

        // The host's part: Robolectric's TextureView gets no surface by itself.
        TextureView texture = find(videoBanner.getBannerView(), TextureView.class);
        if (texture != null) {
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 270);
        }
        advanceUntil("banner_video onAdComplete", 10000);
        advanceFor(2500);
        ExampleRun.screenshot(image.getBannerView(), 480, 330, "banner-image");
        ExampleRun.screenshot(videoBanner.getBannerView(), 480, 270, "banner-video");
        if (adn != null) {
            ExampleRun.screenshot(adn.getBannerView(), 480, 330, "banner-adn");
        }
        ExampleRun.screenshot(activity, "banner");
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        // A person taps the image banner's picture and the ad-network banner, then closes the
        // video banner through its close control and the feedback popup.
        tap(image.getBannerView());
        advanceUntil("banner_image onAdClick", 3000);
        log("started activity: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        if (adn != null) {
            tap(adn.getBannerView());
            advanceUntil("banner_adn onAdClick", 3000);
        }
        videoBanner.getBannerView().findViewById(R.id.qy_banner_close_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qy_feedback_item1).performClick();
        advanceUntil("banner_video onAdClose", 3000);
        log("banner_video after close: " + ((ViewGroup) videoBanner.getBannerView()).getChildCount()
                + " child views, player released");
        advanceFor(1000);
        ExampleRun.printServerLog();
        image.destroy();
        if (adn != null) {
            adn.destroy();
        }

        // Hints: 2 s after it is seen, a shake item shows a shake hint and a slide item a slide
        // hint. A person shakes the phone at the first and swipes across the second.
        root.removeAllViews();
        IQyBanner shake = load(activity, adNative, root, "banner_shake", QyBannerStyle.QYBANNER_FULL);
        IQyBanner slide = load(activity, adNative, root, "banner_slide", QyBannerStyle.QYBANNER_FULL);
        for (int i = 0; i < 100 && (shake.getBannerView().findViewById(R.id.qy_banner_action_icon) == null
                || slide.getBannerView().findViewById(R.id.qy_banner_action_icon) == null); i++) {
            advanceFor(50);
        }
        log("hints: " + shake.getBannerView().findViewById(R.id.qy_banner_action_icon).getClass().getSimpleName()
                + ", " + slide.getBannerView().findViewById(R.id.qy_banner_action_icon).getClass().getSimpleName());
        ExampleRun.screenshot(activity, "banner-hints");
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        shakePhone();
        advanceUntil("banner_shake onAdClick", 3000);
        View hint = slide.getBannerView().findViewById(R.id.qy_banner_action_icon);
        float y = hint.getTop() + hint.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View banner = slide.getBannerView();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hint.getLeft() + 10, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, hint.getLeft() + 120, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, hint.getRight() - 10, y, 0));
        advanceUntil("banner_slide onAdClick", 3000);
        advanceFor(1000);
        ExampleRun.printServerLog();
        shake.destroy();
        slide.destroy();
    }

    /**
     * The phone as a person shakes it: it turns, swings sideways (over 12 m/s²), turns back and
     * swings the other way, all within half a second.
     */
    private static void shakePhone() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        long t = SystemClock.elapsedRealtimeNanos();
        send(sensors, Sensor.TYPE_MAGNETIC_FIELD, t, 0f, 20f, -40f);
        float[][] motion = {{0f, 0f, 9.8f}, {0f, 9.8f, 0f}, {15f, 0f, 0f}, {0f, 0f, 9.8f}, {0f, 9.8f, 0f}, {-15f, 0f, 0f}};
        for (int i = 0; i < motion.length; i++) {
            send(sensors, Sensor.TYPE_ACCELEROMETER, t + i * 100_000_000L, motion[i]);
        }
    }

    private static void send(SensorManager sensors, int type, long timestampNs, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(timestampNs).build());
    }

    private static IQyBanner load(ExampleActivity activity, IQYNative adNative, final LinearLayout root,
                                  final String codeId, QyBannerStyle style) throws Exception {
        final List<IQyBanner> loaded = new ArrayList<>();
        adNative.loadBannerAd(QyAdSlot.newQyBannerAdSlot().codeId(codeId).bannerStyle(style)
                .supportNegativeFeedback(true).build(), new IQYNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(IQyBanner banner) {
                        log(codeId + " onBannerAdLoad renderType=" + banner.getRenderType()
                                + " style=" + banner.getQyBannerStyle());
                        banner.setBannerInteractionListener(listener(codeId));
                        root.addView(banner.getBannerView(), new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        loaded.add(banner);
                    }

                    @Override
                    public void onError(int code, String message) {
                        log(codeId + " onError " + code + " " + message);
                        loaded.add(null);
                    }
                });
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return !loaded.isEmpty();
            }
        }, 10000);
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    private static IQyBanner.IAdInteractionListener listener(final String codeId) {
        return new IQyBanner.IAdInteractionListener() {
            public void onAdShow() {
                log(codeId + " onAdShow");
            }

            public void onAdClick() {
                log(codeId + " onAdClick");
            }

            public void onAdClose() {
                log(codeId + " onAdClose");
            }

            public void onRenderSuccess() {
                log(codeId + " onRenderSuccess");
            }

            public void onAdStart() {
                log(codeId + " onAdStart");
            }

            public void onAdStop() {
                log(codeId + " onAdStop");
            }

            public void onAdComplete() {
                log(codeId + " onAdComplete");
            }

            public void onAdPlayError() {
                log(codeId + " onAdPlayError");
            }
        };
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A person's tap on the banner, at the centre of its picture. */
    private static void tap(View banner) {
        View picture = banner.findViewById(R.id.qy_banner_core);
        float x = picture.getLeft() + picture.getWidth() / 2f;
        float y = picture.getTop() + picture.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void log(String line) {
        synchronized (events) {
            events.add(line);
        }
        ExampleActivity.log(line);
    }

    /** Lets the simulated clock and the real one run together, as playback needs both. */
    private static void advanceFor(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void advanceUntil(String event, long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            synchronized (events) {
                if (events.contains(event)) {
                    return;
                }
            }
            advanceFor(50);
        }
    }
}
