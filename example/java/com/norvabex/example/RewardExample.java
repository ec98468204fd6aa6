package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyRewardVideoAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/**
 * The host app's part for reward videos: loads one, shows it, lets it play past its reward point
 * to the end, taps the end card and closes it; closes a second one early through the exit
 * dialog, which first asks for the next ad; and asks a slot that has no ad.
 */
class RewardExample {
    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        // The simulated player: a 5 s video that starts rendering as soon as it plays.
        TestHost.addVideo("/creative/video.mp4?pv=0.2", 5000, 200);

        ExampleActivity.log("-- reward video watched to the end");
        Activity page = show(activity, load(adNative, "reward_video"));
        ExampleRun.play(2000);
        ExampleRun.screenshot(page, "reward_playing");
        ExampleRun.play(4500);
        ExampleRun.screenshot(page, "reward_end_card");
        ExampleActivity.log("tap the end card's button");
        page.findViewById(R.id.qy_card_download_btn).performClick();
        ExampleRun.runMainLooperFor(300);
        ExampleActivity.log("tap the close label");
        tapCloseLabel(page);
        ExampleActivity.log("page finishing: " + page.isFinishing());
        ExampleRun.printServerLog();

        ExampleActivity.log("-- reward video closed early: the exit dialog asks for the next ad, then gives up");
        page = show(activity, load(adNative, "reward_video"));
        ExampleRun.play(1500);
        tapCloseLabel(page);
        Dialog exitDialog = ShadowDialog.getLatestDialog();
        ExampleActivity.log("exit dialog showing: " + exitDialog.isShowing());
        ExampleActivity.log("tap \"" + ((TextView) exitDialog.findViewById(R.id.qy_dialog_load_more_btn)).getText() + "\"");
        exitDialog.findViewById(R.id.qy_dialog_load_more_btn).performClick();
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return nextShown;
            }
        }, 10000);
        givePlayerSurface(page);
        ExampleRun.play(1500);
        tapCloseLabel(page);
        exitDialog = ShadowDialog.getLatestDialog();
        ExampleActivity.log("tap \"" + ((TextView) exitDialog.findViewById(R.id.qy_dialog_positive_btn)).getText() + "\"");
        exitDialog.findViewById(R.id.qy_dialog_positive_btn).performClick();
        ExampleActivity.log("page finishing: " + page.isFinishing());
        ExampleRun.printServerLog();

        ExampleActivity.log("-- an ad-network reward video (through the unionsdk stand-in)");
        IQyRewardVideoAd adnAd = load(adNative, "reward_adn");
        listen(adnAd);
        ExampleActivity.log("showRewardVideoAd -> " + adnAd.showRewardVideoAd(activity));
        ExampleRun.runMainLooperFor(500);
        View adnView = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ExampleRun.screenshot(adnView, 480, 800, "reward_adn");
        ExampleActivity.log("tap the ad");
        TestHost.find(adnView, TextView.class).performClick();
        ExampleActivity.log("tap its close button");
        TestHost.find(adnView, Button.class).performClick();
        ExampleRun.runMainLooperFor(1000);
        ExampleRun.printServerLog();

        ExampleActivity.log("-- a slot with no ad");
        load(adNative, "reward_none");
        ExampleRun.printServerLog();

        overlays(activity, adNative);
    }

    /**
     * The reward_overlays item asks for the welfare dialog at 2 s, the screen touch layer at 4 s
     * and the shake overlay at 6 s of an 8 s video; with its click reward a click earns the reward.
     */
    static void overlays(ExampleActivity activity, IQYNative adNative) throws Exception {
        ExampleActivity.log("-- reward video with overlays: welfare dialog, screen touch layer, shake");
        TestHost.addVideo("/creative/video.mp4?cr=402&pv=0.2", 8000, 200);
        // The device has an accelerometer.
        ExampleRun.addSensors(Sensor.TYPE_ACCELEROMETER);
        final Activity page = show(activity, load(adNative, "reward_overlays"));
        // Animation frames wait for the clock instead of moving it on, so it keeps pace with play.
        ShadowChoreographer.setPaused(true);

        ExampleRun.playUntil(new ExampleRun.Condition() {
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing()
                        && dialog.findViewById(R.id.qy_trueview_welfare_main) != null;
            }
        }, 4000);
        Dialog welfare = ShadowDialog.getLatestDialog();
        ExampleActivity.log("welfare dialog shows \""
                + ((TextView) welfare.findViewById(R.id.qy_trueview_welfare_sub_title)).getText() + "\"; tap it");
        long now = SystemClock.uptimeMillis();
        welfare.findViewById(R.id.qy_trueview_welfare_main).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ExampleActivity.log("welfare dialog showing: " + welfare.isShowing());

        final String tip = "Tap the screen to get the reward now";
        ExampleRun.playUntil(new ExampleRun.Condition() {
            public boolean met() {
                View shown = TestHost.findText(page.getWindow().getDecorView(), tip);
                return shown != null && shown.getWidth() > 0;
            }
        }, 4000);
        ExampleActivity.log("screen touch layer shows \"" + tip + "\": "
                + (TestHost.findText(page.getWindow().getDecorView(), tip) != null) + "; tap the screen");
        View root = page.getWindow().getDecorView();
        TestHost.tap(root, root.getWidth() / 2, root.getHeight() / 2, 50);

        ExampleRun.playUntil(new ExampleRun.Condition() {
            public boolean met() {
                return page.findViewById(R.id.qy_reward_shark_title) != null;
            }
        }, 4000);
        ExampleActivity.log("shake overlay shows \""
                + ((TextView) page.findViewById(R.id.qy_reward_shark_button_title)).getText() + "\"");
        ExampleRun.screenshot(page, "reward_shake_overlay");
        ExampleActivity.log("tilt the device: flat, then by about 45 degrees");
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0, 0.3f, 0.5f, 9.7f);
        TestHost.send(Sensor.TYPE_ACCELEROMETER, 0, 0.2f, 6.9f, 6.9f);
        ExampleActivity.log("shake overlay gone: " + (page.findViewById(R.id.qy_reward_shark_title) == null));

        ExampleRun.play(2500);
        tapCloseLabel(page);
        ShadowChoreographer.setPaused(false);
        ExampleRun.printServerLog();
    }

    static boolean nextShown;

    static IQyRewardVideoAd load(IQYNative adNative, String codeId) throws Exception {
        final IQyRewardVideoAd[] loaded = new IQyRewardVideoAd[1];
        final boolean[] done = new boolean[1];
        QyAdSlot slot = QyAdSlot.newQyAwardAdSlot().codeId(codeId).rewardAmount(10).videoId("v1").build();
        ExampleActivity.log("loadRewardVideoAd " + codeId);
        adNative.loadRewardVideoAd(slot, new IQYNative.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoad(IQyRewardVideoAd rewardVideoAd) {
                ExampleActivity.log("onRewardVideoAdLoad " + rewardVideoAd + " isValid=" + rewardVideoAd.isValid());
                loaded[0] = rewardVideoAd;
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                ExampleActivity.log("onError " + code + " " + message);
                done[0] = true;
            }
        });
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return done[0];
            }
        }, 10000);
        return loaded[0];
    }

    static Activity show(ExampleActivity activity, IQyRewardVideoAd ad) throws Exception {
        listen(ad);
        ExampleActivity.log("showRewardVideoAd -> " + ad.showRewardVideoAd(activity));
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Activity page = Robolectric.buildActivity((Class<Activity>) cls, intent).setup()
                .windowFocusChanged(true).get();
        ExampleActivity.log("started " + page.getClass().getSimpleName());
        givePlayerSurface(page);
        return page;
    }

    /** Sets the interaction listener that prints each callback. */
    static void listen(IQyRewardVideoAd ad) {
        ad.setRewardVideoAdInteractionListener(new IQyRewardVideoAd.IAdInteractionListener() {
            public void onAdShow() {
                ExampleActivity.log("onAdShow");
            }

            public void onAdClick() {
                ExampleActivity.log("onAdClick");
            }

            public void onRewardVerify(HashMap<String, Object> args) {
                ExampleActivity.log("onRewardVerify " + args);
            }

            public void onAdClose() {
                ExampleActivity.log("onAdClose");
            }

            public void onVideoComplete() {
                ExampleActivity.log("onVideoComplete");
            }

            public void onVideoError(int errorCode, String errorMessage) {
                ExampleActivity.log("onVideoError " + errorCode + " " + errorMessage);
            }

            public void onAdNextShow() {
                ExampleActivity.log("onAdNextShow");
                nextShown = true;
            }
        });
    }

    /** The host's part: a TextureView gets no surface by itself here. */
    static void givePlayerSurface(Activity page) {
        ExampleRun.giveSurface(page.getWindow().getDecorView(), 480, 270);
    }

    /** Taps the close label at the end of the countdown text, where a person would. */
    static void tapCloseLabel(Activity page) throws InterruptedException {
        TextView countdown = page.findViewById(R.id.qy_count_down_btn);
        Spanned text = (Spanned) countdown.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        int offset = text.getSpanStart(spans[0]);
        Layout layout = countdown.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = countdown.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 2;
        float y = countdown.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        TestHost.tap(countdown, x, y, 50);
        ExampleRun.runMainLooperFor(300);
    }
}
