package com.norvabex.sspsdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A native slot of the splash kind (adType QY_AD_TYPE_SPLASH) is requested as a splash and
 * rendered by the SDK (SplashNativeAdLoader / InteractiveNativeAd); its shake item listens between
 * setActionStart and setActionStop, and a shake counts as a click only once the ad has been shown.
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveNativeAdTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private ShadowSensorManager device;

    @Test
    public void splashKindShakesIntoAClickOnlyWhileStartedAndShown() throws Exception {
        // The device's accelerometer and magnetometer, there before the SDK looks for them.
        device = TestHost.addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);

        final List<IQyNativeAd> ads = new ArrayList<>();
        TestHost.start().loadNativeAd(QyAdSlot.newQyNativeAdSlot().codeId("splash_shake")
                .adType(QyAdSlot.QY_AD_TYPE_SPLASH).build(), new IQYNative.QYNativeAdListener() {
                    @Override
                    public void onNativeAdLoad(List<IQyNativeAd> list) {
                        ads.addAll(list);
                    }

                    @Override
                    public void onError(int code, String message) {
                        calls.add("error:" + code);
                    }
                });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !ads.isEmpty() || !calls.isEmpty();
            }
        });
        assertEquals(calls.toString(), 1, ads.size());
        IQyNativeAd ad = ads.get(0);
        assertEquals("Shake splash", ad.getTitle());
        assertEquals(4, ad.getActionType());
        assertTrue(ad.getAdView() instanceof ImageView);

        // Started before it is shown: the shake is detected but is no click yet.
        ad.setActionStart();
        assertFalse(device.getListeners().isEmpty());
        shake(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.addView(ad.getAdView(), new FrameLayout.LayoutParams(320, 480));
        activity.setContentView(container);
        ad.registerViewForInteraction(container, Collections.singletonList(ad.getAdView()), null, null,
                TestHost.recorder(calls));
        waitFor(TestHost.has(calls, "show"));
        assertEquals("[show]", calls.toString());

        // Shown: a shake (past the 5 s pause after the last one) is a click.
        shake(6);
        assertEquals("[show, clicked]", calls.toString());
        assertTrue(TestHost.serverGot("/tp/click?cr=104", 5000));

        // Stopped: the sensors are let go and a shake does nothing.
        ad.setActionStop();
        assertTrue(device.getListeners().isEmpty());
        shake(12);
        assertEquals("[show, clicked]", calls.toString());
    }

    /** Turns the phone and swings it twice over 12 m/s² within 1 s, starting at the given second. */
    private static void shake(int second) {
        TestHost.shake(SystemClock.elapsedRealtimeNanos() + second * 1_000_000_000L, 6);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper and moves the simulated clock on at real speed: exposure checks wait
     * for it, and the splash request's time-out is measured on it.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(TestHost.playUntil(condition, 10000, 20, 20));
    }
}
