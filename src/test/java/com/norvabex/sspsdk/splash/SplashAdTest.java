package com.norvabex.sspsdk.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQySplash;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** A shown splash caches its creative, and the next start decodes it from the file: natively. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashAdTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Loads a splash as the app does and, once loaded, puts its view on an activity's screen. The
     * load comes in real time (the creative is fetched and decoded), and the first in a fresh JVM
     * on a loaded machine can take over 10 s; the clock stands still meanwhile, so the slot's
     * timeout can't come first.
     */
    private IQySplash load(String codeId, int countdownStyle) throws Exception {
        return load(codeId, countdownStyle, 30000);
    }

    private IQySplash load(String codeId, int countdownStyle, long waitMs) throws Exception {
        final IQySplash[] loaded = new IQySplash[1];
        calls.clear();
        TestHost.start().loadSplashAd(QyAdSlot.newQySplashAdSlot().codeId(codeId).setCountdownStyle(countdownStyle).build(),
                new IQYNative.SplashAdListener() {
                    @Override
                    public void onSplashAdLoad(IQySplash splash) {
                        calls.add("load");
                        splash.setSplashInteractionListener(new IQySplash.IAdInteractionListener() {
                            public void onAdClick() {
                                calls.add("click");
                            }

                            public void onAdShow() {
                                calls.add("show");
                            }

                            public void onAdSkip() {
                                calls.add("skip");
                            }

                            public void onAdTimeOver() {
                                calls.add("timeOver");
                            }
                        });
                        Robolectric.buildActivity(Activity.class).setup().get().setContentView(splash.getSplashView());
                        loaded[0] = splash;
                    }

                    @Override
                    public void onTimeout() {
                        calls.add("timeout");
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("error:" + code);
                    }
                });
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !calls.isEmpty();
            }
        }, waitMs);
        return loaded[0];
    }

    /** Moves the simulated clock on until the call arrives; the countdown ticks on it. */
    private void advanceUntil(String call, long ms) throws Exception {
        TestHost.playUntil(TestHost.has(calls, call), ms, 50, 5);
    }

    private static void tap(View view) {
        TestHost.tap(view, 5, 5, 50);
    }

    @Test
    public void imageSplashIsShownCountsDownAndEndsInTimeOver() throws Exception {
        IQySplash splash = load("splash_image", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        TextView countdown = splash.getSplashView().findViewById(R.id.qy_splash_countdown);
        advanceUntil("show", 3000);
        long shown = SystemClock.uptimeMillis();
        advanceUntil("timeOver", 8000);
        assertEquals("[load, show, timeOver]", calls.toString());
        // The 5 s countdown runs from the exposure in 100 ms ticks, and is shown in whole seconds.
        long shownFor = SystemClock.uptimeMillis() - shown;
        assertTrue(shownFor + " ms", shownFor >= 4900 && shownFor < 7000);
        assertEquals("0 关闭", countdown.getText().toString());
        assertTrue(TestHost.serverGot("/tp/impression?cr=101", 5000));
    }

    @Test
    public void slowCreativeEndsInTimeoutOnlyAndAnEmptySlotInError() throws Exception {
        // The video takes longer to prepare than the slot's timeout allows.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(5000, 4000);
            }
        });
        load("splash_video", QyAdSlot.QY_COUNTDOWN_STYLE_DEFAULT, 10000);
        assertTrue(TestHost.serverGot("/mixer", 5000));
        advanceUntil("load", 6000);
        assertEquals("[timeout]", calls.toString());

        load("splash_none", QyAdSlot.QY_COUNTDOWN_STYLE_DEFAULT);
        assertEquals("[error:3]", calls.toString());
    }

    @Test
    public void closeTapSkipsAndCreativeTapClicksWithoutTimeOver() throws Exception {
        IQySplash splash = load("splash_image", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        advanceUntil("show", 3000);
        tap(splash.getSplashView().findViewById(R.id.qy_splash_countdown));
        advanceUntil("timeOver", 6000);
        assertEquals("[load, show, skip]", calls.toString());

        splash = load("splash_image", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        advanceUntil("show", 3000);
        tap(splash.getSplashView());
        advanceUntil("timeOver", 6000);
        assertEquals("[load, show, click]", calls.toString());
        TestHost.started(QyDetailPageActivityNew.class);
        assertTrue(TestHost.serverGot("/tp/click?cr=101", 5000));
    }

    @Test
    public void shownSplashCachesItsCreativeAndTheNextStartShowsItFromTheCache() throws Exception {
        load("splash_image", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        advanceUntil("show", 3000);
        final String url = TestHost.server.getBaseUrl() + "/creative/splash.png";
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MediaCacheManager.getInstance().getFilePath(url, "image") != null;
            }
        }, 10000));

        ViewGroup view = (ViewGroup) load("splash_image", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER).getSplashView();
        assertEquals("[load]", calls.toString());
        assertEquals(ImageView.class, view.getChildAt(0).getClass());
    }

    @Test
    public void interactiveStyleSelectsTheLayoutAndItsActionClicks() throws Exception {
        ViewGroup normal = (ViewGroup) load("splash_image", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER).getSplashView();
        assertEquals(View.VISIBLE, normal.findViewById(R.id.qy_splash_normal_btn_banner).getVisibility());
        assertNull(normal.findViewById(R.id.qy_splash_action_contain));
        ((ViewGroup) normal.getParent()).removeView(normal);
        // The twist and shake icons animate for ever: their screens are left before the clock
        // moves, as Robolectric's frames would otherwise advance it without end.
        ViewGroup twist = (ViewGroup) load("splash_twist", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER).getSplashView();
        assertTrue(twist.findViewById(R.id.qy_splash_action_contain) instanceof TwistActionView);
        ((ViewGroup) twist.getParent()).removeView(twist);
        ViewGroup shake = (ViewGroup) load("splash_shake", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER).getSplashView();
        assertTrue(shake.findViewById(R.id.qy_splash_action_contain) instanceof SharkSplashLayout);
        ((ViewGroup) shake.getParent()).removeView(shake);

        ViewGroup slide = (ViewGroup) load("splash_slide", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER).getSplashView();
        View layer = slide.findViewById(R.id.qy_splash_action_contain);
        assertTrue(layer instanceof SlideActionView);
        advanceUntil("show", 3000);
        // One upward swipe with several moves, ending in a fling: one click, one landing page.
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
        for (int i = 1; i <= 3; i++) {
            layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 200, 600 - 80 * i, 0));
        }
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 200, 300, 0));
        advanceUntil("timeOver", 6000);
        assertEquals("[load, show, click]", calls.toString());
        TestHost.started(QyDetailPageActivityNew.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
