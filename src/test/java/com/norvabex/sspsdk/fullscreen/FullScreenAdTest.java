package com.norvabex.sspsdk.fullscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyFullScreenAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
    private IQYNative adNative;
    private Activity activity;
    private final StringBuilder events = new StringBuilder();
    private IQyFullScreenAd loaded;

    @Before
    public void setUp() throws Exception {
        adNative = TestHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Loads codeId and runs the clock until the load ends; returns the ad or null. */
    private IQyFullScreenAd load(String codeId) throws Exception {
        adNative.loadFullScreenAd(QyAdSlot.newQyAdSlot().codeId(codeId).build(),
                new IQYNative.FullScreenAdListener() {
                    @Override
                    public void onFullScreenAdLoad(IQyFullScreenAd ad) {
                        loaded = ad;
                        events.append("load ");
                    }

                    @Override
                    public void onError(int code, String message) {
                        events.append("error ").append(code).append(' ').append(message).append(' ');
                    }
                });
        runUntil("", 20000);
        return loaded;
    }

    /** Shows the ad with a listener that records its callbacks; returns the shown dialog. */
    private Dialog show(IQyFullScreenAd ad) throws Exception {
        events.setLength(0);
        ad.setAdInteractionListener(new IQyFullScreenAd.AdInteractionListener() {
            @Override
            public void onAdShow() {
                events.append("show ");
            }

            @Override
            public void onAdClick() {
                events.append("click ");
            }

            @Override
            public void onError(int code, String message) {
                events.append("error ").append(code).append(' ');
            }

            @Override
            public void onAdClose() {
                events.append("close ");
            }

            @Override
            public void onVideoComplete() {
                events.append("complete ");
            }
        });
        ad.showAd(activity);
        runUntil("show", 5000);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper and its clock (the simulated player and pollers need it) until events holds text. */
    private void runUntil(final String text, long clockMs) throws Exception {
        TestHost.playUntil(new Callable<Boolean>() {
            public Boolean call() {
                return events.length() > 0 && events.toString().contains(text);
            }
        }, clockMs, 50, 5);
    }

    @Test
    public void sspVideoAdShowsPlaysIsClickedAndClosed() throws Exception {
        TestHost.addVideo("/creative/video.mp4?pv=0.2", 2000, 100);
        IQyFullScreenAd ad = load("fullscreen_video");
        assertNotNull(events.toString(), ad);
        Dialog dialog = show(ad);
        View root = dialog.getWindow().getDecorView();
        TestHost.giveSurface(root, 480, 800);
        runUntil("complete", 10000);
        root.findViewById(R.id.qy_full_screen_main_creative).performClick();
        root.findViewById(R.id.qy_full_screen_ad_close_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("show complete click close ", events.toString());
        assertFalse(dialog.isShowing());
        assertTrue(TestHost.serverGot("/tp/impression?cr=501", 5000));
        assertTrue(TestHost.serverGot("/tp/start?cr=501", 5000));
        assertTrue(TestHost.serverGot("/tp/complete?cr=501", 5000));
        assertTrue(TestHost.serverGot("/tp/click?cr=501", 5000));
    }

    @Test
    public void adNetworkAdIsShownAndReportedThroughTheNetworksOwnView() throws Exception {
        // its item has no creative object: the network's own view needs none
        IQyFullScreenAd ad = load("fullscreen_adn");
        assertNotNull(events.toString(), ad);
        Dialog dialog = show(ad);
        View root = dialog.getWindow().getDecorView();
        // the network draws the ad: none of the SDK's own full-screen views are there
        assertNull(root.findViewById(R.id.qy_full_screen_main_creative));
        TestHost.findTextStart(root, TextView.class, "Ad 4/qi-fullscreen-1").performClick();
        TestHost.findTextStart(root, TextView.class, "Close").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("show click complete close ", events.toString());
        assertTrue(TestHost.serverGot("/tp/impression?cr=604", 5000));
        assertTrue(TestHost.serverGot("/tp/click?cr=604", 5000));
        // a shown network ad can't be shown again
        ad.showAd(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.toString(), events.toString().endsWith("error 13 "));
    }

    @Test
    public void nativeAdNetworkAdIsLaidOutByTheSdkAndReportedByTheNetwork() throws Exception {
        IQyFullScreenAd ad = load("fullscreen_adn_native");
        assertNotNull(events.toString(), ad);
        Dialog dialog = show(ad);
        View root = dialog.getWindow().getDecorView();
        // the network's view registration gets the SDK's own creative and button
        root.findViewById(R.id.qy_full_screen_ad_button).performClick();
        root.findViewById(R.id.qy_full_screen_ad_close_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("show click close ", events.toString());
        assertFalse(dialog.isShowing());
        assertTrue(TestHost.serverGot("/tp/impression?cr=605", 5000));
        assertTrue(TestHost.serverGot("/tp/click?cr=605", 5000));
    }

    @Test
    public void loadsThatEndBeforeShowReachOnlyOnError() throws Exception {
        // a code id the server has no slot for
        assertNull(load("fullscreen_none"));
        assertEquals("error 3 no ad slot for code id fullscreen_none ", events.toString());
        // an ad-network item without a token: the network can't fill it
        events.setLength(0);
        assertNull(load("banner_adn_empty"));
        assertTrue(events.toString(), events.toString().startsWith("error 12 "));
        assertFalse(events.toString().contains("load"));
    }
}
