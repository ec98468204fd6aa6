package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part for banner ads: it loads an image banner, a video banner and an ad-network
 * banner, adds each banner view to the activity, then lets them be seen, plays the video, taps
 * one and closes the others through their close control; then a shake banner and a slide banner,
 * which it shakes and swipes once their hints appear.
 */
class BannerExample {
    private static final ExampleRun.Events events = new ExampleRun.Events("");

    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        // The host's part: Robolectric's device has an accelerometer and a magnetometer (the shake
        // hint listens to both) only when they are added.
        ExampleRun.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
        // The host's part: Robolectric's MediaPlayer plays the banner's video (the SDK asks for it
        // with "?pv=0.2" appended) as a 3 s video that starts rendering at once.
        TestHost.addVideo("/creative/video.mp4?pv=0.2", 3000, 100);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);

        IQyBanner image = load(activity, adNative, root, "banner_image", QyBannerStyle.QYBANNER_TITLEBELOW);
        IQyBanner videoBanner = load(activity, adNative, root, "banner_video", QyBannerStyle.QYBANNER_FULL);
        IQyBanner adn = load(activity, adNative, root, "banner_adn", QyBannerStyle.QYBANNER_TITLEBELOW);
        load(activity, adNative, root, "banner_adn_empty", QyBannerStyle.QYBANNER_FULL);
        load(activity, adNative, root, "banner_none", QyBannerStyle.QYBANNER_FULL);

        // The host's part: Robolectric's TextureView gets no surface by itself.
        ExampleRun.giveSurface(videoBanner.getBannerView(), 480, 270);
        ExampleRun.playUntil(events.logged("banner_video onAdComplete"), 10000);
        ExampleRun.play(2500);
        ExampleRun.screenshot(image.getBannerView(), 480, 330, "banner-image");
        ExampleRun.screenshot(videoBanner.getBannerView(), 480, 270, "banner-video");
        if (adn != null) {
            ExampleRun.screenshot(adn.getBannerView(), 480, 330, "banner-adn");
        }
        ExampleRun.screenshot(activity, "banner");
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();

        // A person taps the image banner's picture and the ad-network banner, then closes the
        // video banner through its close control and the feedback popup.
        tap(image.getBannerView());
        ExampleRun.playUntil(events.logged("banner_image onAdClick"), 3000);
        log("started activity: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        if (adn != null) {
            tap(adn.getBannerView());
            ExampleRun.playUntil(events.logged("banner_adn onAdClick"), 3000);
        }
        videoBanner.getBannerView().findViewById(R.id.qy_banner_close_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.qy_feedback_item1).performClick();
        ExampleRun.playUntil(events.logged("banner_video onAdClose"), 3000);
        log("banner_video after close: " + ((ViewGroup) videoBanner.getBannerView()).getChildCount()
                + " child views, player released");
        ExampleRun.play(1000);
        ExampleRun.printServerLog();
        image.destroy();
        if (adn != null) {
            adn.destroy();
        }

        // Hints: 2 s after it is seen, a shake item shows a shake hint and a slide item a slide
        // hint. A person shakes the phone at the first and swipes across the second.
        root.removeAllViews();
        IQyBanner shake = load(activity, adNative, root, "banner_shake", QyBannerStyle.QYBANNER_FULL);
        IQyBanner slide = load(activity, adNative, root, "banner_slide", QyBannerStyle.QYBANNER_FULL);
        for (int i = 0; i < 100 && (shake.getBannerView().findViewById(R.id.qy_banner_action_icon) == null
                || slide.getBannerView().findViewById(R.id.qy_banner_action_icon) == null); i++) {
            ExampleRun.play(50);
        }
        log("hints: " + shake.getBannerView().findViewById(R.id.qy_banner_action_icon).getClass().getSimpleName()
                + ", " + slide.getBannerView().findViewById(R.id.qy_banner_action_icon).getClass().getSimpleName());
        ExampleRun.screenshot(activity, "banner-hints");
        root.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        ExampleRun.shake(0);
        ExampleRun.playUntil(events.logged("banner_shake onAdClick"), 3000);
        View hint = slide.getBannerView().findViewById(R.id.qy_banner_action_icon);
        float y = hint.getTop() + hint.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        View banner = slide.getBannerView();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hint.getLeft() + 10, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_MOVE, hint.getLeft() + 120, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, hint.getRight() - 10, y, 0));
        ExampleRun.playUntil(events.logged("banner_slide onAdClick"), 3000);
        ExampleRun.play(1000);
        ExampleRun.printServerLog();
        shake.destroy();
        slide.destroy();
    }

    private static IQyBanner load(ExampleActivity activity, IQYNative adNative, final LinearLayout root,
                                  final String codeId, QyBannerStyle style) throws Exception {
        final List<IQyBanner> loaded = new ArrayList<>();
        adNative.loadBannerAd(QyAdSlot.newQyBannerAdSlot().codeId(codeId).bannerStyle(style)
                .supportNegativeFeedback(true).build(), new IQYNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(IQyBanner banner) {
                        log(codeId + " onBannerAdLoad renderType=" + banner.getRenderType()
                                + " style=" + banner.getQyBannerStyle());
                        banner.setBannerInteractionListener(listener(codeId));
                        root.addView(banner.getBannerView(), new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        loaded.add(banner);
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

    private static IQyBanner.IAdInteractionListener listener(final String codeId) {
        return new IQyBanner.IAdInteractionListener() {
            public void onAdShow() {
                log(codeId + " onAdShow");
            }

            public void onAdClick() {
                log(codeId + " onAdClick");
            }

            public void onAdClose() {
                log(codeId + " onAdClose");
            }

            public void onRenderSuccess() {
                log(codeId + " onRenderSuccess");
            }

            public void onAdStart() {
                log(codeId + " onAdStart");
            }

            public void onAdStop() {
                log(codeId + " onAdStop");
            }

            public void onAdComplete() {
                log(codeId + " onAdComplete");
            }

            public void onAdPlayError() {
                log(codeId + " onAdPlayError");
            }
        };
    }

    /** A person's tap on the banner, at the centre of its picture. */
    private static void tap(View banner) {
        View picture = banner.findViewById(R.id.qy_banner_core);
        float x = picture.getLeft() + picture.getWidth() / 2f;
        float y = picture.getTop() + picture.getHeight() / 2f;
        TestHost.tap(banner, x, y, 60);
    }

    private static void log(String line) {
        events.log(line);
    }
}
