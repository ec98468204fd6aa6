package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;

import org.robolectric.shadows.ShadowDialog;

/**
 * The host app's part for this ad type: loads a full-screen ad from the SSP slot, one from the
 * ad-network slot (drawn by the network) and a native ad-network one (laid out by the SDK), shows
 * each, taps it and closes it; then loads a slot with no ad.
 */
class FullScreenExample {
    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        ExampleActivity.log("--- full screen: SSP video (fullscreen_video)");
        // The host's simulated player knows the creative (the SDK asks for it with pv=0.2).
        TestHost.addVideo("/creative/video.mp4?pv=0.2", 3000, 100);
        IQyFullScreenAd ad = load(adNative, "fullscreen_video");
        if (ad != null) {
            Dialog dialog = show(activity, ad, "fullscreen_video");
            // The dialog has its own window: its decor view is what the person sees.
            View root = dialog.getWindow().getDecorView();
            // The host gives the player its surface.
            TextureView texture = ExampleRun.giveSurface(root, 480, 800);
            // The simulated player plays on the main looper's clock: let it run.
            ExampleRun.playUntil(new ExampleRun.Condition() {
                public boolean met() {
                    return events.indexOf("onVideoComplete") >= 0;
                }
            }, 10000, 100, 20);
            // Robolectric draws no video frames (a TextureView comes out blank white), so the
            // texture is hidden for the picture and the ad's cover shows in its place.
            if (texture != null) {
                texture.setVisibility(View.INVISIBLE);
            }
            ExampleRun.screenshot(root, 480, 800, "fullscreen_video");
            if (texture != null) {
                texture.setVisibility(View.VISIBLE);
            }
            shadowOf(activity.getApplication()).clearNextStartedActivities();
            ExampleActivity.log("tap the creative");
            root.findViewById(R.id.qy_full_screen_main_creative).performClick();
            ExampleRun.runMainLooperFor(500);
            printStartedActivity(activity);
            ExampleActivity.log("tap the close icon");
            root.findViewById(R.id.qy_full_screen_ad_close_icon).performClick();
            ExampleRun.runMainLooperFor(500);
            ExampleActivity.log("dialog showing after close: " + dialog.isShowing());
            ad.destroy();
            ExampleRun.printServerLog();
        }

        ExampleActivity.log("--- full screen: ad network (fullscreen_adn)");
        ad = load(adNative, "fullscreen_adn");
        if (ad != null) {
            Dialog dialog = show(activity, ad, "fullscreen_adn");
            ViewGroup root = (ViewGroup) dialog.getWindow().getDecorView();
            ExampleRun.screenshot(root, 480, 800, "fullscreen_adn");
            ExampleActivity.log("tap the creative");
            View content = TestHost.findTextStart(root, TextView.class, "Ad ");
            content.performClick();
            ExampleRun.runMainLooperFor(500);
            ExampleActivity.log("tap Close");
            TestHost.findTextStart(root, TextView.class, "Close").performClick();
            ExampleRun.runMainLooperFor(500);
            ExampleRun.printServerLog();
        }

        ExampleActivity.log("--- full screen: native ad-network ad laid out by the SDK (fullscreen_adn_native)");
        ad = load(adNative, "fullscreen_adn_native");
        if (ad != null) {
            Dialog dialog = show(activity, ad, "fullscreen_adn_native");
            View root = dialog.getWindow().getDecorView();
            TextureView texture = TestHost.find(root, TextureView.class);
            if (texture != null) {
                texture.setVisibility(View.INVISIBLE);
            }
            ExampleRun.screenshot(root, 480, 800, "fullscreen_adn_native");
            ExampleActivity.log("tap the button");
            root.findViewById(R.id.qy_full_screen_ad_button).performClick();
            ExampleRun.runMainLooperFor(500);
            ExampleActivity.log("tap the close icon");
            root.findViewById(R.id.qy_full_screen_ad_close_icon).performClick();
            ExampleRun.runMainLooperFor(500);
            ad.destroy();
            ExampleRun.printServerLog();
        }

        ExampleActivity.log("--- full screen: slot without an ad (fullscreen_none)");
        load(adNative, "fullscreen_none");
        ExampleRun.printServerLog();
    }

    private static final StringBuilder events = new StringBuilder();
    private static IQyFullScreenAd loaded;

    private static IQyFullScreenAd load(IQYNative adNative, final String codeId) throws Exception {
        loaded = null;
        events.setLength(0);
        adNative.loadFullScreenAd(QyAdSlot.newQyAdSlot().codeId(codeId).build(), new IQYNative.FullScreenAdListener() {
            @Override
            public void onFullScreenAdLoad(IQyFullScreenAd ad) {
                ExampleActivity.log(codeId + " onFullScreenAdLoad " + ad.getClass().getSimpleName()
                        + " extra=" + ad.getAdExtra());
                loaded = ad;
                events.append("loaded ");
            }

            @Override
            public void onError(int code, String message) {
                ExampleActivity.log(codeId + " onError " + code + " " + message);
                events.append("error ");
            }
        });
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return events.length() > 0;
            }
        }, 10000);
        return loaded;
    }

    private static Dialog show(ExampleActivity activity, IQyFullScreenAd ad, final String codeId) throws Exception {
        ad.setAdInteractionListener(new IQyFullScreenAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
                print("onAdShow");
            }

            @Override
            public void onAdClick() {
                print("onAdClick");
            }

            @Override
            public void onError(int code, String message) {
                print("onError " + code + " " + message);
            }

            @Override
            public void onAdClose() {
                print("onAdClose");
            }

            @Override
            public void onVideoComplete() {
                print("onVideoComplete");
            }

            private void print(String event) {
                ExampleActivity.log(codeId + " " + event);
                events.append(event).append(' ');
            }
        });
        ad.showAd(activity);
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return events.indexOf("onAdShow") >= 0;
            }
        }, 3000);
        return ShadowDialog.getLatestDialog();
    }

    private static void printStartedActivity(ExampleActivity activity) {
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        ExampleActivity.log("started activity: " + (intent == null ? "none" : intent.getComponent()
                + (intent.getData() != null ? " " + intent.getData() : "")));
    }
}
