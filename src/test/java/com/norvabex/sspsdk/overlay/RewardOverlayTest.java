package com.norvabex.sspsdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;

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
        TestHost.addVideo("/creative/video.mp4?cr=402&pv=0.2", 8000, 200);
        ShadowSensorManager device = TestHost.addSensors(Sensor.TYPE_ACCELEROMETER);
        show(adNative);
        // Animation frames wait for the clock instead of moving it on, so it keeps pace with play.
        ShadowChoreographer.setPaused(true);

        // 2 s: the welfare dialog, once both of its images have loaded; a tap on it is a click.
        assertTrue(TestHost.playUntil(new Callable<Boolean>() {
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

        // 4 s: the screen touch layer with the item's tip, once laid out; a tap anywhere on it is
        // a click.
        assertTrue(TestHost.playUntil(new Callable<Boolean>() {
            public Boolean call() {
                View tip = TestHost.findText(page.getWindow().getDecorView(), "Tap the screen to get the reward now");
                return tip != null && tip.getWidth() > 0;
            }
        }, 4000));
        View root = page.getWindow().getDecorView();
        TestHost.tap(root, root.getWidth() / 2, root.getHeight() / 2, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, countOf("onAdClick"));
        assertNull(TestHost.findText(root, "Tap the screen to get the reward now"));

        // 6 s: the shake overlay; tilting the device by more than 20 degrees is a click.
        assertTrue(TestHost.playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.qy_reward_shark_title) != null;
            }
        }, 4000));
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0, 0.3f, 0.5f, 9.7f);
        assertEquals(2, countOf("onAdClick"));
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0, 0.2f, 6.9f, 6.9f);
        assertEquals(3, countOf("onAdClick"));
        assertNull(page.findViewById(R.id.qy_reward_shark_title));
        assertTrue(device.getListeners().isEmpty());

        assertTrue(TestHost.playUntil(new Callable<Boolean>() {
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
        TestHost.giveSurface(page.getWindow().getDecorView(), 480, 270);
    }

    private int countOf(String event) {
        int count = 0;
        for (String e : events) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }
}
