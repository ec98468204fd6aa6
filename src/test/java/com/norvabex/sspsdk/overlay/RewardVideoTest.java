package com.norvabex.sspsdk.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reward video from loadRewardVideoAd to onAdClose against the stand-in server: the SSP roll ad in
 * QyTrueViewActivity (5 s video, reward point at 3 s, exit dialog with "load more"), the
 * ad-network ad through the unionsdk stand-in, and a slot without an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private final List<String> events = new ArrayList<>();
    private HashMap<String, Object> reward;
    private IQYNative adNative;

    @Before
    public void setUp() throws Exception {
        adNative = TestHost.start();
        TestHost.addVideo("/creative/video.mp4?pv=0.2", 5000, 200);
    }

    @Test
    public void watchedVideoRewardsAtItsRewardPointThenCloses() throws Exception {
        Activity page = show(load("reward_video"));
        assertTrue(playUntil("onRewardVerify", 6000));
        // The reward point (3 s) comes before the end of the 5 s video.
        assertFalse(events.contains("onVideoComplete"));
        assertEquals("10", reward.get("rewardAmount"));
        assertEquals("10 coins", reward.get("rewardMsg"));
        assertTrue(playUntil("onVideoComplete", 4000));
        tapCloseLabel(page);
        assertEquals("[onAdShow, onRewardVerify, onVideoComplete, onAdClose]", events.toString());
        assertTrue(page.isFinishing());
        assertTrue(TestHost.serverGot("/tp/complete?cr=401", 2000));
    }

    @Test
    public void earlyCloseAsksFirstThenLoadsNextAdOrGivesUpTheReward() throws Exception {
        Activity page = show(load("reward_video"));
        assertTrue(startUntil("onAdShow"));
        tapCloseLabel(page);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.qy_dialog_negative_btn).performClick();
        assertFalse(dialog.isShowing());

        tapCloseLabel(page);
        dialog.findViewById(R.id.qy_dialog_load_more_btn).performClick();
        assertTrue(TestHost.idleUntil(TestHost.has(events, "onAdNextShow"), 10000));
        assertFalse(page.isFinishing());

        giveSurface(page);
        assertTrue(startUntil("onAdShow"));
        tapCloseLabel(page);
        ShadowDialog.getLatestDialog().findViewById(R.id.qy_dialog_positive_btn).performClick();
        assertEquals("[onAdShow, onAdNextShow, onAdShow, onAdClose]", events.toString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void adNetworkAdShowsThroughTheUnionSdk() throws Exception {
        IQyRewardVideoAd ad = load("reward_adn");
        listen(ad);
        assertTrue(ad.showRewardVideoAd(Robolectric.buildActivity(Activity.class).setup().get()));
        View adView = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TestHost.find(adView, Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onAdShow, onVideoComplete, onRewardVerify, onAdClose]", events.toString());
        assertFalse(ad.isValid());
        assertTrue(TestHost.serverGot("/tp/impression?cr=603", 2000));
    }

    @Test
    public void slotWithoutAdEndsInOnError() throws Exception {
        load("reward_none");
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("onError"));
    }

    private IQyRewardVideoAd load(String codeId) throws Exception {
        final IQyRewardVideoAd[] loaded = new IQyRewardVideoAd[1];
        adNative.loadRewardVideoAd(QyAdSlot.newQyAwardAdSlot().codeId(codeId).build(),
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
        TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded[0] != null || !events.isEmpty();
            }
        }, 10000);
        return loaded[0];
    }

    private void listen(IQyRewardVideoAd ad) {
        ad.setRewardVideoAdInteractionListener(new IQyRewardVideoAd.IAdInteractionListener() {
            public void onAdShow() {
                events.add("onAdShow");
            }

            public void onAdClick() {
                events.add("onAdClick");
            }

            public void onRewardVerify(HashMap<String, Object> args) {
                events.add("onRewardVerify");
                reward = args;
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
    }

    /** Shows the ad and starts the activity it asked for, as the system would. */
    private Activity show(IQyRewardVideoAd ad) {
        listen(ad);
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(ad.showRewardVideoAd(host));
        Intent intent = shadowOf(app).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(QyTrueViewActivity.class, intent).setup()
                .windowFocusChanged(true).get();
        giveSurface(page);
        return page;
    }

    private static void giveSurface(Activity page) {
        TestHost.giveSurface(page.getWindow().getDecorView(), 480, 270);
    }

    /**
     * Plays until the event arrives: the simulated clock moves at about real speed, since the
     * player's position follows it while its progress timer ticks in real time.
     */
    private boolean playUntil(final String event, long ms) throws Exception {
        final int count = countOf(event);
        return TestHost.playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return countOf(event) > count;
            }
        }, ms);
    }

    /**
     * Waits for the start of playback: it comes through the player's, the event pool's and the
     * main thread in turn, in real time, while the clock only has to pass the preparation delay.
     * So the clock moves slowly (10 ms per 50 ms), giving a loaded machine 15 s to get there
     * before the clock nears the reward point.
     */
    private boolean startUntil(final String event) throws Exception {
        final int count = countOf(event);
        return TestHost.playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return countOf(event) > count;
            }
        }, 3000, 10, 50);
    }

    private int countOf(String event) {
        int count = 0;
        for (String e : events) {
            count += e.equals(event) ? 1 : 0;
        }
        return count;
    }

    /** Taps the close label at the end of the countdown text. */
    private static void tapCloseLabel(Activity page) {
        TextView countdown = page.findViewById(R.id.qy_count_down_btn);
        Spanned text = (Spanned) countdown.getText();
        int offset = text.getSpanStart(text.getSpans(0, text.length(), ClickableSpan.class)[0]);
        Layout layout = countdown.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = countdown.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
        float y = countdown.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        TestHost.tap(countdown, x, y, 50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
