package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAppDownloadListener;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** A tap on a direct-download ad's button downloads the APK, starts its install and sees it installed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest {
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** The download manager holds the ad's status listener weakly, so the ad is kept as an app keeps it. */
    private IQyNativeAd ad;

    @Test
    public void tapOnDownloadAdDownloadsInstallsAndReportsTheInstall() throws Exception {
        IQYNative adNative = TestHost.start();
        final List<IQyNativeAd> ads = new ArrayList<>();
        adNative.loadNativeAd(QyAdSlot.newQyNativeAdSlot().codeId("native_image").adType(QyAdSlot.QY_AD_TYPE_BANNER).build(),
                new IQYNative.QYNativeAdListener() {
                    public void onNativeAdLoad(List<IQyNativeAd> list) {
                        ads.addAll(list);
                    }

                    public void onError(int code, String message) {
                        calls.add("error:" + code);
                    }
                });
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !ads.isEmpty() || !calls.isEmpty();
            }
        }, 10000);
        ad = ads.get(0);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        Button button = new Button(activity);
        container.addView(button, new FrameLayout.LayoutParams(300, 100));
        activity.setContentView(container);
        ad.setDownloadListener(new IQyAppDownloadListener() {
            public void onIdle() {
                calls.add("idle");
            }

            public void onDownloadActive(float progress, String message) {
                if (!calls.contains("active")) {
                    calls.add("active");
                }
            }

            public void onDownloadPaused(float progress, String message) {
                calls.add("paused");
            }

            public void onDownloadFailed(String message) {
                calls.add("failed");
            }

            public void onDownloadFinished(String message) {
                calls.add("finished:" + message);
            }

            public void onInstalled(String name) {
                calls.add("installed");
            }
        });
        ad.registerViewForInteraction(container, Collections.<View>emptyList(), null,
                Arrays.<View>asList(button), null, new IQyNativeAd.IQyNativeAdInteractionListener() {
                    public void onAdClicked(View view, IQyNativeAd ad) {
                    }

                    public void onAdButtonClick(View view, IQyNativeAd ad) {
                    }

                    public void onAdShow(IQyNativeAd ad) {
                        calls.add("show");
                    }

                    public void onAdClose(IQyNativeAd ad) {
                    }
                });
        // The first exposure check runs on the SDK's own thread at once, maybe before the layout;
        // it checks again each second of the main looper's clock, so the clock has to move.
        assertTrue(calls + " lacks show", TestHost.playUntil(TestHost.has(calls, "show"), 10000));
        TestHost.tap(button, 10, 10, 50);
        waitFor("finished:Demo App");

        assertEquals("[idle, show, active, finished:Demo App]", calls.toString());
        File[] files = new File(activity.getExternalFilesDir(null), ".issp_apk").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(Files.readAllBytes(new File("stubs/adserver/data/demo.apk").toPath()),
                Files.readAllBytes(files[0].toPath()));
        // The install is started on the download's thread, right after the finished state is posted.
        Intent install = TestHost.awaitStarted(5000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://" + activity.getPackageName() + ".qy.fileprovider/qy_apk/" + files[0].getName(),
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The system installs the package and broadcasts it.
        TestHost.installPackage("com.example.standin.app");
        waitFor("installed");
        // The download's start, its file and the install are tracked.
        assertTrue(TestHost.serverGot("/track2?a=20&", 5000));
        assertTrue(TestHost.serverGot("/track2?a=21&", 5000));
        assertTrue(TestHost.serverGot("/track2?a=22&", 5000));
    }

    private void waitFor(String call) throws Exception {
        TestHost.awaitItem(calls, call, 20000);
    }
}
