package com.norvabex.sspsdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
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

    private void waitFor(final String call) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.contains(call);
            }
        });
    }

    /** Runs the main looper and moves the simulated clock on, which exposure checks and playback wait for. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static void tap(View banner) {
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 50, 0));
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
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(QyDetailPageActivityNew.class.getName(), page.getComponent().getClassName());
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
        ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(2000, 50);
        video.scheduleInfoAtOffset(1, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        TestHost.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.server.getBaseUrl() + "/creative/video.mp4?pv=0.2"), video);
        IQyBanner banner = load("banner_video", QyBannerStyle.QYBANNER_FULL);
        banner.setBannerInteractionListener(listener);
        assertEquals("video", banner.getRenderType());
        View view = show(banner);
        TextureView texture = find((ViewGroup) view);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);

        waitFor("complete");
        assertTrue(TestHost.serverGot("/tp/start?cr=202", 10000));
        assertTrue(TestHost.serverGot("/tp/complete?cr=202", 10000));
        calls.remove("show");
        assertEquals("[load, render, start, complete]", calls.toString());

        banner.destroy();
        assertEquals(0, ((ViewGroup) view).getChildCount());
    }

    private static TextureView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextureView) {
                return (TextureView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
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
}
