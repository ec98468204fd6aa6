package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.download2.DownloadStatus;
import com.norvabex.sspsdk.ssp.activity.DialogActivity;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** PACKAGE_ADDED for a downloaded app and for an app no download knows. */
@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    private final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
    // The manager holds status listeners weakly.
    private final List<DownloadManager.StatusListener> listeners = new ArrayList<>();

    private ApkDownloadConfig subscribe(String apkName) {
        ApkDownloadConfig config = new ApkDownloadConfig.Builder().setApkName(apkName).setAppName("Demo App")
                .setDownloadUrl("http://127.0.0.1:1/" + apkName + ".apk").setExtraJson("{}").build();
        final String name = apkName;
        DownloadManager.StatusListener listener = new DownloadManager.StatusListener() {
            public void onStatusChanged(DownloadStatus status) {
                codes.add(name + ":" + status.getCode());
            }
        };
        listeners.add(listener);
        DownloadManager.getInstance().subscribeStatus(config, listener);
        return config;
    }

    @Test
    public void installOfADownloadedAppIsReportedAndRemindedAnUnknownOneOnlyReported() throws Exception {
        TestHost.start();
        Application app = (Application) AppContext.getAppContext();
        AppPrefs.getInstance(app).putDevString("rao", "1");
        Robolectric.buildActivity(Activity.class).setup();
        // The row a started download stores.
        ApkDownloadConfig downloaded = subscribe("com.example.standin.app");
        downloaded.setDbEventType(9);
        ApkDownloadDao.getInstance(app).insert(downloaded);
        subscribe("com.example.other");

        TestHost.installPackage("com.example.standin.app");
        TestHost.installPackage("com.example.other");
        TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return codes.size() >= 2;
            }
        }, 5000);
        assertEquals("[com.example.standin.app:7, com.example.other:7]", codes.toString());
        assertNull(ApkDownloadDao.getInstance(app).query("com.example.standin.app"));
        shadowOf(app).clearNextStartedActivities();

        // 20 s later the downloaded app is offered to be opened; the other is not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        Intent started = TestHost.awaitStarted(5000);
        assertEquals(DialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.example.standin.app", started.getStringExtra("apkName"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
