package com.norvabex.sspsdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.player2.VideoAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final IQyNativeAd.IQyNativeAdInteractionListener listener = TestHost.recorder(calls);

    private IQyNativeAd load(QyAdSlot slot) throws Exception {
        final List<IQyNativeAd> ads = new ArrayList<>();
        final int before = calls.size();
        TestHost.start().loadNativeAd(slot, new IQYNative.QYNativeAdListener() {
            @Override
            public void onNativeAdLoad(List<IQyNativeAd> list) {
                ads.addAll(list);
                calls.add("load:" + list.size());
            }

            @Override
            public void onError(int code, String message) {
                calls.add("error:" + code);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.size() > before;
            }
        });
        return ads.isEmpty() ? null : ads.get(0);
    }

    private static QyAdSlot slot(String codeId) {
        return QyAdSlot.newQyNativeAdSlot().codeId(codeId).adType(QyAdSlot.QY_AD_TYPE_BANNER).build();
    }

    private void waitFor(String call) throws Exception {
        waitFor(TestHost.has(calls, call));
    }

    /** Runs the main looper and moves the simulated clock on, which exposure checks wait for. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(TestHost.playUntil(condition, 50000, 50, 10));
    }

    private static FrameLayout container(View... views) {
        FrameLayout container = new FrameLayout(Robolectric.buildActivity(Activity.class).setup().get());
        for (View view : views) {
            container.addView(view, new FrameLayout.LayoutParams(320, 180));
        }
        return container;
    }

    /** Lays the container out in its activity's window, as the app does. */
    private static FrameLayout layOut(FrameLayout container) {
        ((Activity) container.getContext()).setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }

    private static void tap(View view) {
        TestHost.tap(view, 10, 10, 50);
    }

    @Test
    public void imageAdIsShownOnExposureAndReportsAClick() throws Exception {
        IQyNativeAd ad = load(slot("native_image"));
        assertEquals("Native image: demo app", ad.getTitle());
        assertEquals("Install", ad.getButtonText());
        assertTrue(ad.getIcon().getHttpUrl().endsWith("/creative/icon.png"));
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        FrameLayout container = layOut(container(title));
        ad.registerViewForInteraction(container, Arrays.<View>asList(title), null, null, listener);
        waitFor("show");
        assertTrue(TestHost.serverGot("/tp/impression?cr=301", 5000));
        tap(title);
        assertEquals("[load:1, show, clicked]", calls.toString());
        assertTrue(TestHost.serverGot("/tp/click?cr=301", 5000));
    }

    @Test
    public void clicksCountOnlyAfterExposureAndTheButtonAndCloseAreasHaveTheirOwnCallbacks() throws Exception {
        IQyNativeAd ad = load(slot("native_image"));
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        TextView button = new TextView(RuntimeEnvironment.getApplication());
        TextView close = new TextView(RuntimeEnvironment.getApplication());
        FrameLayout container = container(title, button, close);
        ad.registerViewForInteraction(container, Arrays.<View>asList(title), Arrays.<View>asList(button), close, listener);
        tap(title);
        tap(button);
        assertEquals("[load:1]", calls.toString());

        layOut(container);
        waitFor("show");
        tap(button);
        tap(title);
        tap(close);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qy_feedback_item1).performClick();
        assertEquals("[load:1, show, button, clicked, close]", calls.toString());
    }

    @Test
    public void onlyAPlayableVideoAdWithoutTheManualOptionGetsAVideoView() throws Exception {
        assertTrue(load(slot("native_image")).getAdView() instanceof ImageView);
        assertTrue(load(slot("native_video")).getAdView() instanceof VideoAdView);
        assertTrue(load(QyAdSlot.newQyNativeAdSlot().codeId("native_video").adType(QyAdSlot.QY_AD_TYPE_BANNER)
                .videoPlayOption(QyVideoPlayOption.MANUAL).build()).getAdView() instanceof ImageView);
    }

    @Test
    public void videoAdReportsLoadStartProgressAsCurrentOfDurationAndComplete() throws Exception {
        TestHost.playAnySourceAsVideo(2000, 0);
        final List<long[]> progress = new ArrayList<>();
        IQyNativeAd ad = load(slot("native_video"));
        ad.setAppVideoAdListener(new IQyNativeAd.IQyVideoAdListener() {
            public void onVideoLoad(IQyNativeAd ad) {
                calls.add("videoLoad");
            }

            public void onVideoError(IQyNativeAd ad, int what, int extra) {
                calls.add("error");
            }

            public void onVideoAdStartPlay(IQyNativeAd ad) {
                calls.add("start");
            }

            public void onVideoAdPaused(IQyNativeAd ad) {
                calls.add("paused");
            }

            public void onVideoAdContinuePlay(IQyNativeAd ad) {
                calls.add("continue");
            }

            public void onProgressUpdate(IQyNativeAd ad, long current, long duration) {
                if (progress.isEmpty()) {
                    calls.add("progress");
                }
                progress.add(new long[] {current, duration});
            }

            public void onVideoAdComplete(IQyNativeAd ad) {
                calls.add("complete");
            }
        });
        ViewGroup player = (ViewGroup) ad.getAdView();
        layOut(container(player));
        // The host's part: a TextureView gets no surface by itself here.
        TestHost.giveSurface(player, 320, 180);
        // Playback runs on the simulated clock, and the progress timer on the real one.
        TestHost.playUntil(TestHost.has(calls, "complete"), 5000);
        ad.destroy();
        assertEquals("[load:1, videoLoad, start, progress, complete]", calls.toString());
        assertEquals(2000, progress.get(0)[1]);
        assertTrue(progress.get(0)[0] < 2000);
        assertTrue(TestHost.serverGot("/tp/start?cr=302", 5000));
        assertTrue(TestHost.serverGot("/tp/complete?cr=302", 5000));
    }

    @Test
    public void slotsWithoutAnAdOrWithAnUnknownTypeEndInOnError() throws Exception {
        assertNull(load(slot("native_none")));
        load(QyAdSlot.newQyNativeAdSlot().codeId("native_image").build());
        load(slot(""));
        assertEquals("[error:3, error:10, error:6]", calls.toString());
    }
}
