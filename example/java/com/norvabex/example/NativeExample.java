package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAppDownloadListener;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host app's part for native ads: it loads an image (download) ad and a video ad, lays each
 * out from the ad's getters, registers the views, and taps, plays and closes them.
 */
class NativeExample {
    private static final ExampleRun.Events events = new ExampleRun.Events("native ");

    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        // The host's part: Robolectric's MediaPlayer plays any source as a 5 s video that starts
        // rendering at once.
        TestHost.playAnySourceAsVideo(5000, 100);

        IQyNativeAd imageAd = load(adNative, "native_image");
        IQyNativeAd videoAd = load(adNative, "native_video");
        load(adNative, "native_none");

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(238, 238, 238));
        activity.setContentView(root);
        View[] videoViews = card(activity, root, videoAd);
        View[] image = card(activity, root, imageAd);
        shadowOf(Looper.getMainLooper()).idle();

        imageAd.setDownloadListener(new IQyAppDownloadListener() {
            public void onIdle() {
                log("download onIdle");
            }

            public void onDownloadActive(float progress, String name) {
                log("download onDownloadActive " + progress + " " + name);
            }

            public void onDownloadPaused(float progress, String name) {
                log("download onDownloadPaused " + progress + " " + name);
            }

            public void onDownloadFailed(String name) {
                log("download onDownloadFailed " + name);
            }

            public void onDownloadFinished(String name) {
                log("download onDownloadFinished " + name);
            }

            public void onInstalled(String name) {
                log("download onInstalled " + name);
            }
        });
        videoAd.setMute(true);
        videoAd.setAppVideoAdListener(new IQyNativeAd.IQyVideoAdListener() {
            public void onVideoLoad(IQyNativeAd ad) {
                log("onVideoLoad");
            }

            public void onVideoError(IQyNativeAd ad, int errorCode, int extraCode) {
                log("onVideoError " + errorCode + " " + extraCode);
            }

            public void onVideoAdStartPlay(IQyNativeAd ad) {
                log("onVideoAdStartPlay");
            }

            public void onVideoAdPaused(IQyNativeAd ad) {
                log("onVideoAdPaused");
            }

            public void onVideoAdContinuePlay(IQyNativeAd ad) {
                log("onVideoAdContinuePlay");
            }

            public void onProgressUpdate(IQyNativeAd ad, long current, long duration) {
                log("onProgressUpdate " + current + " / " + duration);
            }

            public void onVideoAdComplete(IQyNativeAd ad) {
                log("onVideoAdComplete");
            }
        });
        register(imageAd, image, "image");
        register(videoAd, videoViews, "video");
        // The host's part: Robolectric's TextureView gets no surface by itself.
        ViewGroup player = (ViewGroup) videoAd.getAdView();
        ExampleRun.giveSurface(player, 240, 135);
        ExampleRun.playUntil(events.logged("video onVideoAdComplete"), 10000);
        ExampleRun.screenshot(activity, "native");
        // Robolectric draws a TextureView as a blank box over the video's cover, so the cover
        // that the SDK loaded is drawn on its own as well.
        ExampleRun.screenshot(player.getChildAt(0), 240, 135, "native-video-cover");

        // A person taps the title and the button of each ad and the image ad's picture (its
        // download view), then closes the video ad through its dislike control.
        TestHost.tap(image[1], 5, 5, 60);
        TestHost.tap(image[3], 5, 5, 60);
        ExampleRun.playUntil(events.logged("image onAdButtonClick"), 3000);
        TestHost.tap(image[2], 5, 5, 60);
        ExampleRun.playUntil(events.logged("download onDownloadFinished"), 5000);
        TestHost.tap(videoViews[1], 5, 5, 60);
        TestHost.tap(videoViews[3], 5, 5, 60);
        ExampleRun.playUntil(events.logged("video onAdButtonClick"), 3000);
        TestHost.tap(videoViews[4], 5, 5, 60);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qy_feedback_item1).performClick();
        ExampleRun.playUntil(events.logged("video onAdClose"), 3000);
        log("started activity: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ExampleRun.play(1000);
        ExampleRun.printServerLog();
        imageAd.destroy();
        videoAd.destroy();

        interactive(activity, adNative);
    }

    /**
     * A slot of the splash kind: the SDK requests it as a splash and renders the ad's view itself;
     * its shake item listens between setActionStart and setActionStop.
     */
    private static void interactive(ExampleActivity activity, IQYNative adNative) throws Exception {
        log("-- interactive (splash-kind) native ad with shake");
        // The host's part: the device has an accelerometer and a magnetometer.
        ExampleRun.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        IQyNativeAd ad = load(adNative, "splash_shake", QyAdSlot.QY_AD_TYPE_SPLASH);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.rgb(238, 238, 238));
        activity.setContentView(root);
        View[] views = card(activity, root, ad);
        ad.registerViewForInteraction((ViewGroup) views[0], Arrays.asList(views[1], views[2]), Arrays.asList(views[3]),
                views[4], new IQyNativeAd.IQyNativeAdInteractionListener() {
                    public void onAdClicked(View view, IQyNativeAd ad) {
                        log("interactive onAdClicked");
                    }

                    public void onAdButtonClick(View view, IQyNativeAd ad) {
                        log("interactive onAdButtonClick");
                    }

                    public void onAdShow(IQyNativeAd ad) {
                        log("interactive onAdShow");
                    }

                    public void onAdClose(IQyNativeAd ad) {
                        log("interactive onAdClose");
                    }
                });
        ExampleRun.playUntil(events.logged("interactive onAdShow"), 3000);
        ExampleRun.screenshot(activity, "native-interactive");
        log("setActionStart, then shake the phone");
        ad.setActionStart();
        ExampleRun.shake(0);
        ExampleRun.playUntil(events.logged("interactive onAdClicked"), 1000);
        log("setActionStop, then shake the phone again");
        ad.setActionStop();
        ExampleRun.shake(6);
        ExampleRun.play(500);
        ExampleRun.printServerLog();
        ad.destroy();
    }

    private static IQyNativeAd load(IQYNative adNative, final String codeId) throws Exception {
        return load(adNative, codeId, QyAdSlot.QY_AD_TYPE_BANNER);
    }

    private static IQyNativeAd load(IQYNative adNative, final String codeId, int adType) throws Exception {
        final List<IQyNativeAd> loaded = new ArrayList<>();
        adNative.loadNativeAd(QyAdSlot.newQyNativeAdSlot().codeId(codeId).adType(adType).build(),
                new IQYNative.QYNativeAdListener() {
                    @Override
                    public void onNativeAdLoad(List<IQyNativeAd> ads) {
                        log(codeId + " onNativeAdLoad " + ads.size() + " ad(s)");
                        for (IQyNativeAd ad : ads) {
                            log("  title=" + ad.getTitle() + " button=" + ad.getButtonText() + " name=" + ad.getName()
                                    + " icon=" + (ad.getIcon() == null ? null : ad.getIcon().getHttpUrl())
                                    + " cover=" + ad.getCoverImage().getHttpUrl()
                                    + " size=" + ad.getWidth() + "x" + ad.getHeight()
                                    + " clickThroughType=" + ad.getClickThroughType() + " template=" + ad.getTemplateType()
                                    + " actionType=" + ad.getActionType() + " duration=" + ad.getDuration()
                                    + " adView=" + ad.getAdView().getClass().getSimpleName());
                        }
                        loaded.addAll(ads);
                    }

                    @Override
                    public void onError(int code, String message) {
                        log(codeId + " onError " + code + " " + message);
                        loaded.add(null);
                    }
                });
        ExampleRun.runMainLooperUntil(ExampleRun.notEmpty(loaded), 10000);
        return loaded.isEmpty() ? null : loaded.get(0);
    }

    /** Lays the ad out as the app would: icon and title, the ad's view, its button and a close mark. */
    private static View[] card(ExampleActivity activity, LinearLayout root, IQyNativeAd ad) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(10, 6, 10, 6);
        LinearLayout head = new LinearLayout(activity);
        final ImageView icon = new ImageView(activity);
        head.addView(icon, new LinearLayout.LayoutParams(32, 32));
        TextView title = new TextView(activity);
        title.setText(ad.getTitle());
        title.setTextColor(Color.BLACK);
        title.setPadding(8, 0, 0, 0);
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextColor(Color.GRAY);
        head.addView(close);
        card.addView(head);
        card.addView(ad.getAdView(), new LinearLayout.LayoutParams(240, 135));
        TextView button = new TextView(activity);
        button.setText(ad.getButtonText());
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.rgb(0, 150, 80));
        button.setPadding(16, 4, 16, 4);
        card.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 8);
        root.addView(card, params);
        if (ad.getIcon() != null) {
            try (InputStream in = new URL(ad.getIcon().getHttpUrl()).openStream()) {
                icon.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                log("icon not loaded: " + e);
            }
        }
        return new View[] {card, title, ad.getAdView(), button, close};
    }

    /** The video ad's view counts as a click view; the image ad's starts its download. */
    private static void register(IQyNativeAd ad, View[] views, final String name) {
        boolean video = "video".equals(name);
        ad.registerViewForInteraction((ViewGroup) views[0], video ? Arrays.asList(views[1], views[2]) : Arrays.asList(views[1]),
                Arrays.asList(views[3]), video ? null : Arrays.asList(views[2]), views[4], new IQyNativeAd.IQyNativeAdInteractionListener() {
                    public void onAdClicked(View view, IQyNativeAd ad) {
                        log(name + " onAdClicked");
                    }

                    public void onAdButtonClick(View view, IQyNativeAd ad) {
                        log(name + " onAdButtonClick");
                    }

                    public void onAdShow(IQyNativeAd ad) {
                        log(name + " onAdShow");
                    }

                    public void onAdClose(IQyNativeAd ad) {
                        log(name + " onAdClose");
                    }
                });
    }

    private static void log(String line) {
        events.log(line);
    }
}
