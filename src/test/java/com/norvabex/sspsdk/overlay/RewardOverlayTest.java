package com.norvabex.sspsdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The overlays a reward item asks for in uiConfig.fullScreenAnimation (second → type): the
 * welfare dialog (6) at 2 s, the screen touch layer (1) at 4 s and the shake overlay (2) at 6 s,
 * each turning a tap or a shake into an ad click; with clickRewardTiming 2 a click earns the reward
 * at once and the overlays go on after it.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardOverlayTest {
    private final List<String> events = new ArrayList<>();
    private Activity page;

    @Test
    public void overlaysAppearPerTheItemAndTurnTapAndShakeIntoClicks() throws Exception {
        IQYNative adNative = TestHost.start();
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(8000, 200);
        video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                TestHost.server.getBaseUrl() + "/creative/video.mp4?cr=402&pv=0.2"), video);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager device = shadowOf(sensors);
        device.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        show(adNative);
        // Animation frames wait for the clock instead of moving it on, so it keeps pace with play.
        ShadowChoreographer.setPaused(true);

        // 2 s: the welfare dialog, once both of its images have loaded; a tap on it is a click.
        assertTrue(playUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && dialog.findViewById(R.id.qy_trueview_welfare_main) != null;
            }
        }, 4000));
        Dialog welfare = ShadowDialog.getLatestDialog();
        // It closes on the touch-down, so the rest of the gesture reaches no window.
        long now = SystemClock.uptimeMillis();
        welfare.findViewById(R.id.qy_trueview_welfare_main).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(welfare.isShowing());
        assertEquals("[onAdShow, onRewardVerify, onAdClick]", events.toString());

        // 4 s: the screen touch layer with the item's tip; a tap anywhere on it is a click.
        assertTrue(playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return findText(page.getWindow().getDecorView(), "Tap the screen to get the reward now") != null;
            }
        }, 4000));
        View root = page.getWindow().getDecorView();
        tap(root, root.getWidth() / 2, root.getHeight() / 2);
        assertEquals(2, countOf("onAdClick"));
        assertNull(findText(root, "Tap the screen to get the reward now"));

        // 6 s: the shake overlay; tilting the device by more than 20 degrees is a click.
        assertTrue(playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.qy_reward_shark_title) != null;
            }
        }, 4000));
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0.3f, 0.5f, 9.7f}).build());
        assertEquals(2, countOf("onAdClick"));
        device.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0.2f, 6.9f, 6.9f}).build());
        assertEquals(3, countOf("onAdClick"));
        assertNull(page.findViewById(R.id.qy_reward_shark_title));
        assertTrue(device.getListeners().isEmpty());

        assertTrue(playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("onVideoComplete");
            }
        }, 4000));
        assertEquals(1, countOf("onRewardVerify"));
        assertTrue(TestHost.serverGot("/tp/click?cr=402", 2000));
    }

    private void show(IQYNative adNative) throws Exception {
        final IQyRewardVideoAd[] loaded = new IQyRewardVideoAd[1];
        adNative.loadRewardVideoAd(QyAdSlot.newQyAwardAdSlot().codeId("reward_overlays").build(),
                new IQYNative.RewardVideoAdListener() {
                    @Override
                    public void onRewardVideoAdLoad(IQyRewardVideoAd ad) {
                        loaded[0] = ad;
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.add("onError " + code + " " + message);
                    }
                });
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] != null;
            }
        }, 10000));
        loaded[0].setRewardVideoAdInteractionListener(new IQyRewardVideoAd.IAdInteractionListener() {
            public void onAdShow() {
                events.add("onAdShow");
            }

            public void onAdClick() {
                events.add("onAdClick");
            }

            public void onRewardVerify(HashMap<String, Object> args) {
                events.add("onRewardVerify");
            }

            public void onAdClose() {
                events.add("onAdClose");
            }

            public void onVideoComplete() {
                events.add("onVideoComplete");
            }

            public void onVideoError(int errorCode, String errorMessage) {
                events.add("onVideoError " + errorCode);
            }

            public void onAdNextShow() {
                events.add("onAdNextShow");
            }
        });
        assertTrue(loaded[0].showRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get()));
        page = Robolectric.buildActivity(QyTrueViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup()
                .windowFocusChanged(true).get();
        TextureView texture = findView(page.getWindow().getDecorView(), TextureView.class);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 270);
    }

    /**
     * Plays until the condition holds: the simulated clock moves at about real speed, since the
     * player's position follows it while its progress timer ticks in real time.
     */
    private static boolean playUntil(Callable<Boolean> condition, long ms) throws Exception {
        for (long t = 0; t < ms && !condition.call(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return condition.call();
    }

    private int countOf(String event) {
        int count = 0;
        for (String e : events) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T findView(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
