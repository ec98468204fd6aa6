package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQySplash;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.webview.AdWebView;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;
import com.norvabex.sspsdk.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part for splash ads: at each start it loads a splash, puts its view on the screen
 * and lets it run to its end; a person skips the second one and taps the third. The video splash
 * plays through, and a slot with no ad ends in onError.
 */
class SplashExample {
    private static final ExampleRun.Events events = new ExampleRun.Events("splash ");

    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        // The host's part: Robolectric's MediaPlayer plays any source as a 5 s video.
        TestHost.playAnySourceAsVideo(5000, 0);
        String imageUrl = TestHost.server.getBaseUrl() + "/creative/splash.png";

        // 1. First start: the image splash runs through its countdown (shown in seconds).
        log("cached image before the first start: " + MediaCacheManager.getInstance().getFilePath(imageUrl, "image"));
        IQySplash splash = load(activity, adNative, "splash_image", "start 1", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        if (splash != null) {
            advanceUntil("start 1 onAdShow", 3000);
            TextView countdown = splash.getSplashView().findViewById(R.id.qy_splash_countdown);
            for (int second = 0; second < 8 && !events.contains("start 1 onAdTimeOver"); second++) {
                log("start 1 countdown shows \"" + countdown.getText() + "\"");
                if (second == 2) {
                    ExampleRun.screenshot(activity, "splash_image");
                }
                advanceUntil("start 1 onAdTimeOver", 1000);
            }
        }
        // The shown splash pre-requested the next one and cached its creative.
        advanceFor(1000);
        ExampleRun.printServerLog();
        log("cached image for the next start: " + MediaCacheManager.getInstance().getFilePath(imageUrl, "image"));

        // 2. Second start, from the cache: a person taps the close control.
        splash = load(activity, adNative, "splash_image", "start 2", QyAdSlot.QY_COUNTDOWN_STYLE_PROGRESS);
        if (splash != null) {
            advanceUntil("start 2 onAdShow", 3000);
            advanceFor(1000);
            ExampleRun.screenshot(activity, "splash_image_cached");
            TestHost.tap(splash.getSplashView().findViewById(R.id.qy_splash_countdown), 5, 5, 60);
            advanceUntil("start 2 onAdSkip", 2000);
        }

        // 3. Third start: a person taps the creative; its landing page opens.
        splash = load(activity, adNative, "splash_image", "start 3", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        if (splash != null) {
            advanceUntil("start 3 onAdShow", 3000);
            TestHost.tap(splash.getSplashView(), 5, 5, 60);
            advanceUntil("start 3 onAdClick", 2000);
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            log("started activity: " + (started == null ? null : started.getComponent()));
            if (started != null) {
                // The landing page that the click opened.
                QyDetailPageActivityNew page = Robolectric.buildActivity(QyDetailPageActivityNew.class, started)
                        .setup().get();
                ViewGroup container = page.findViewById(R.id.qy_webview_container);
                log("landing page loads " + (container.getChildCount() == 0 ? null : shadowOf(
                        ((AdWebView) container.getChildAt(0)).getWebView()).getLastLoadedUrl()));
            }
        }
        ExampleRun.printServerLog();

        // 4. The video splash. Robolectric's SurfaceView draws no frames, so its PNG shows only
        // the controls over the view's background.
        splash = load(activity, adNative, "splash_video", "video", QyAdSlot.QY_COUNTDOWN_STYLE_TIMER);
        if (splash != null) {
            advanceUntil("video onAdShow", 3000);
            advanceFor(1000);
            ExampleRun.screenshot(activity, "splash_video");
            advanceUntil("video onAdTimeOver", 8000);
        }
        ExampleRun.printServerLog();

        // 5. A slot with no ad.
        load(activity, adNative, "splash_none", "no ad", QyAdSlot.QY_COUNTDOWN_STYLE_DEFAULT);
        activity.setContentView(new FrameLayout(activity));
    }

    private static IQySplash load(final ExampleActivity activity, IQYNative adNative, String codeId,
            final String name, int countdownStyle) throws Exception {
        final List<IQySplash> loaded = new ArrayList<>();
        final int before = events.size();
        adNative.loadSplashAd(QyAdSlot.newQySplashAdSlot().codeId(codeId).setCountdownStyle(countdownStyle).build(), new IQYNative.SplashAdListener() {
            @Override
            public void onSplashAdLoad(IQySplash splash) {
                log(name + " onSplashAdLoad " + splash.getAdExtra());
                splash.setSplashInteractionListener(new IQySplash.IAdInteractionListener() {
                    public void onAdClick() {
                        log(name + " onAdClick");
                    }

                    public void onAdShow() {
                        log(name + " onAdShow");
                    }

                    public void onAdSkip() {
                        log(name + " onAdSkip");
                    }

                    public void onAdTimeOver() {
                        log(name + " onAdTimeOver");
                    }
                });
                // The app shows the splash as its whole screen.
                FrameLayout root = new FrameLayout(activity);
                root.addView(splash.getSplashView(), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activity.setContentView(root);
                loaded.add(splash);
            }

            @Override
            public void onTimeout() {
                log(name + " onTimeout");
            }

            @Override
            public void onError(int code, String message) {
                log(name + " onError " + code + " " + message);
            }
        });
        for (long done = 0; done < 10000 && events.size() == before; done += 50) {
            ExampleRun.runMainLooperFor(50);
        }
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    private static void log(String line) {
        events.log(line);
    }

    /** Lets the simulated clock and the real one run together. */
    private static void advanceFor(long ms) throws InterruptedException {
        ExampleRun.playUntil(ExampleRun.NEVER, ms, 50, 20);
    }

    private static void advanceUntil(String event, long ms) throws InterruptedException {
        ExampleRun.playUntil(events.logged(event), ms, 50, 20);
    }
}
