package com.norvabex.sspsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.component.interaction.QySharkView;
import com.norvabex.sspsdk.component.interaction.SlideHintView;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final IQyBanner.IAdInteractionListener listener = new IQyBanner.IAdInteractionListener() {
        public void onAdShow() {
            calls.add("show");
        }

        public void onAdClick() {
            calls.add("click");
        }

        public void onAdClose() {
            calls.add("close");
        }

        public void onRenderSuccess() {
            calls.add("render");
        }

        public void onAdStart() {
            calls.add("start");
        }

        public void onAdStop() {
            calls.add("stop");
        }

        public void onAdComplete() {
            calls.add("complete");
        }

        public void onAdPlayError() {
            calls.add("playError");
        }
    };

    /** Loads the slot; the banner is returned without a listener, or null after onError. */
    private IQyBanner load(String codeId, QyBannerStyle style) throws Exception {
        final List<IQyBanner> banners = new ArrayList<>();
        final int before = calls.size();
        TestHost.start().loadBannerAd(QyAdSlot.newQyBannerAdSlot().codeId(codeId).bannerStyle(style)
                .supportNegativeFeedback(true).build(), new IQYNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(IQyBanner banner) {
                        banners.add(banner);
                        calls.add("load");
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("error:" + code + ":" + message);
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() > before;
            }
        });
        return banners.isEmpty() ? null : banners.get(0);
    }

    /** The app's part: the banner view goes into an activity's content. */
    private static View show(IQyBanner banner) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        content.addView(banner.getBannerView(), new FrameLayout.LayoutParams(320, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(content);
        shadowOf(Looper.getMainLooper()).idle();
        return banner.getBannerView();
    }

    private void waitFor(String call) throws Exception {
        waitFor(TestHost.has(calls, call));
    }

    /** Runs the main looper and moves the simulated clock on, which exposure checks and playback wait for. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(TestHost.playUntil(condition, 50000, 50, 10));
    }

    private static void tap(View banner) {
        TestHost.tap(banner, 100, 50, 50);
    }

    @Test
    public void imageBannerRendersIsShownAndATapOpensItsLandingPage() throws Exception {
        IQyBanner banner = load("banner_image", QyBannerStyle.QYBANNER_FULL);
        banner.setBannerInteractionListener(listener);
        assertEquals("image", banner.getRenderType());
        View view = show(banner);
        waitFor("show");
        assertTrue(TestHost.serverGot("/tp/impression?cr=201", 10000));

        tap(view);
        waitFor("click");
        assertTrue(TestHost.serverGot("/tp/click?cr=201", 10000));
        TestHost.started(QyDetailPageActivityNew.class);
        assertEquals("[load, render, show, click]", calls.toString());
    }

    @Test
    public void styleChoosesTheLayoutAndTheImageRatio() throws Exception {
        // style -> {core height at 320 px wide, title, icon, button}
        Object[][] cases = {
                {QyBannerStyle.QYBANNER_FULL, 160, false, false, false},
                {QyBannerStyle.QYBANNER_TITLEIN, 160, true, false, false},
                {QyBannerStyle.QYBANNER_TITLEBELOW, 148, true, false, true},
                {QyBannerStyle.QYBANNER_TITLEABOVE, 160, true, true, true},
                {QyBannerStyle.QYBANNER_STRIP, 60, false, false, false},
        };
        for (Object[] c : cases) {
            IQyBanner banner = load("banner_image", (QyBannerStyle) c[0]);
            assertEquals(c[0], banner.getQyBannerStyle());
            View view = show(banner);
            String name = c[0].toString();
            assertEquals(name, c[1], view.findViewById(R.id.qy_banner_core).getHeight());
            assertEquals(name, c[2], view.findViewById(R.id.qy_banner_title) != null);
            assertEquals(name, c[3], view.findViewById(R.id.qy_banner_icon) != null);
            assertEquals(name, c[4], view.findViewById(R.id.qy_banner_download_btn) != null);
            assertNotNull(name, view.findViewById(R.id.qy_banner_close_icon));
        }
    }

    @Test
    public void renderSuccessIsReplayedToAListenerSetLate() throws Exception {
        final IQyBanner banner = load("banner_image", QyBannerStyle.QYBANNER_FULL);
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) banner.getBannerView().findViewById(R.id.qy_banner_core)).getDrawable() != null;
            }
        }, 10000));
        banner.setBannerInteractionListener(listener);
        assertEquals("[load, render]", calls.toString());
    }

    @Test
    public void closeControlAsksForAReasonAndOnlyAChosenReasonClosesTheBanner() throws Exception {
        IQyBanner banner = load("banner_image", QyBannerStyle.QYBANNER_FULL);
        banner.setBannerInteractionListener(listener);
        View view = show(banner);
        view.findViewById(R.id.qy_banner_close_icon).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertFalse(calls.contains("close"));

        popup.getContentView().findViewById(R.id.qy_feedback_item1).performClick();
        assertFalse(popup.isShowing());
        assertTrue(calls.contains("close"));
        assertFalse(calls.contains("click"));
        assertEquals(0, ((ViewGroup) view).getChildCount());
    }

    @Test
    public void videoBannerStartsAndCompletesOnceTheHostGivesItASurface() throws Exception {
        // The host's part: Robolectric's MediaPlayer plays the SDK's video URL as a 2 s video.
        TestHost.start();
        TestHost.addVideo("/creative/video.mp4?pv=0.2", 2000, 50);
        IQyBanner banner = load("banner_video", QyBannerStyle.QYBANNER_FULL);
        banner.setBannerInteractionListener(listener);
        assertEquals("video", banner.getRenderType());
        View view = show(banner);
        TestHost.giveSurface(view, 320, 180);

        waitFor("complete");
        assertTrue(TestHost.serverGot("/tp/start?cr=202", 10000));
        assertTrue(TestHost.serverGot("/tp/complete?cr=202", 10000));
        calls.remove("show");
        assertEquals("[load, render, start, complete]", calls.toString());

        banner.destroy();
        assertEquals(0, ((ViewGroup) view).getChildCount());
    }

    @Test
    public void adNetworkBannerReportsShowAndClickThroughTheNetwork() throws Exception {
        IQyBanner banner = load("banner_adn", QyBannerStyle.QYBANNER_FULL);
        banner.setBannerInteractionListener(listener);
        View view = show(banner);
        waitFor("show");
        tap(view);
        waitFor("click");
        assertTrue(TestHost.serverGot("/tp/click?cr=601", 10000));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void slotsWithoutAnAdEndInOnError() throws Exception {
        assertNull(load("banner_none", QyBannerStyle.QYBANNER_FULL));
        assertNull(load("banner_adn_empty", QyBannerStyle.QYBANNER_FULL));
        assertEquals("error:3", calls.get(0).substring(0, 7));
        assertTrue(calls.get(1), calls.get(1).startsWith("error:12:adnType:4;errCode:40002"));
    }
    @Test
    public void shakeAndSlideHintsAppearPerTheItemAndTurnIntoClicks() throws Exception {
        // The device's accelerometer and magnetometer, there before the SDK looks for them.
        final ShadowSensorManager device = TestHost.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);

        // Shake item (actionType 4): 2 s after exposure the shake hint appears and listens.
        IQyBanner shake = load("banner_shake", QyBannerStyle.QYBANNER_FULL);
        shake.setBannerInteractionListener(listener);
        final View shakeView = show(shake);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shakeView.findViewById(R.id.qy_banner_action_icon) instanceof QySharkView
                        && !device.getListeners().isEmpty();
            }
        });
        assertEquals("摇一摇 Stand-in Shop",
                ((TextView) shakeView.findViewById(R.id.qy_banner_action_title)).getText().toString());
        // Turning the phone alone is no shake; two swings over 12 m/s², each after a turn, within 1 s are.
        long t = SystemClock.elapsedRealtimeNanos();
        TestHost.shake(t, 5);
        assertFalse(calls.contains("click"));
        TestHost.send(Sensor.TYPE_ACCELEROMETER, t + 500_000_000L, -15f, 0f, 0f);
        waitFor("click");
        assertTrue(TestHost.serverGot("/tp/click?cr=206", 10000));
        assertEquals("[load, render, show, click]", calls.toString());
        assertEquals(View.GONE, shakeView.findViewById(R.id.qy_banner_action_icon).getVisibility());
        assertTrue(device.getListeners().isEmpty());

        // Slide item (actionType 7): the slide hint appears; a swipe across it is a click.
        calls.clear();
        IQyBanner slide = load("banner_slide", QyBannerStyle.QYBANNER_FULL);
        slide.setBannerInteractionListener(listener);
        final View slideView = show(slide);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return slideView.findViewById(R.id.qy_banner_action_icon) instanceof SlideHintView;
            }
        });
        assertEquals("滑动屏幕 Stand-in Shop",
                ((TextView) slideView.findViewById(R.id.qy_banner_action_title)).getText().toString());
        View hint = slideView.findViewById(R.id.qy_banner_action_icon);
        float y = hint.getTop() + hint.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        slideView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, hint.getLeft() + 10, y, 0));
        slideView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, hint.getLeft() + 120, y, 0));
        slideView.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_UP, hint.getRight() - 10, y, 0));
        waitFor("click");
        assertTrue(TestHost.serverGot("/tp/click?cr=207", 10000));
        // One swipe is one click.
        assertEquals("[load, render, show, click]", calls.toString());
    }
}
