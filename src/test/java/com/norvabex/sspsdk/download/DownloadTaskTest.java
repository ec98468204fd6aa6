package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.download2.DownloadStatus;
import com.norvabex.sspsdk.storage.AppPrefs;
import com.norvabex.sspsdk.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** The download task's branches, started as a click starts them: DownloadManager.startDownload. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
    private final DownloadManager.StatusListener listener = new DownloadManager.StatusListener() {
        @Override
        public void onStatusChanged(DownloadStatus status) {
            codes.add(status.getCode() + "@" + (int) status.getProgress());
        }
    };

    /** Held here, as the download manager holds its listeners weakly. */
    private DownloadManager.StatusListener oneShot;

    private ApkDownloadConfig start(String apkName, String file) throws Exception {
        return TestHost.startDownload(apkName, "Demo App", file, listener);
    }

    private void waitForCode(final int code) throws Exception {
        assertTrue(codes + " lacks " + code, TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (String c : codes.toArray(new String[0])) {
                    if (c.startsWith(code + "@") && (code != 1 || !c.equals("1@0"))) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000));
    }

    /** Waits until no thread runs a download task's work (it holds the task's lock meanwhile). */
    private static void awaitTaskEnd() throws Exception {
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                    for (StackTraceElement frame : stack) {
                        if (frame.getClassName().startsWith(DownloadTask.class.getName() + "$")) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, 5000));
    }

    @Test
    public void pausedDownloadGoesOnWithRangeAndTheFinishedApkIsOfferedAgain() throws Exception {
        TestHost.start();
        final Application app = (Application) AppContext.getAppContext();
        // The switch an ad response's globalConfig stores ("rao") turns the install reminders on.
        AppPrefs.getInstance(app).putDevString("rao", "1");
        // The app is in the foreground, where the reminders run.
        Robolectric.buildActivity(Activity.class).setup();
        ApkDownloadConfig config = start("com.example.standin.app", "demo.apk");
        waitForCode(1);
        assertEquals(1, DownloadManager.getInstance().startDownload(config));
        waitForCode(2);
        // The task stops at its next check; a click while it still runs would pause it again.
        awaitTaskEnd();
        File file = new File(AppUtils.getApkDir(app), config.getFileName());
        byte[] apk = Files.readAllBytes(new File("stubs/adserver/data/demo.apk").toPath());
        assertTrue(file.length() < apk.length);
        assertEquals(1, DownloadManager.getInstance().startDownload(config));
        waitForCode(5);
        // The rest came with a Range request, so the file is the served APK byte for byte.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("application/vnd.android.package-archive", TestHost.awaitStarted(5000).getType());
        int requests = TestHost.server.getRequestLog().size();
        awaitTaskEnd();

        // The next click on the downloaded app installs the file again, with no new download.
        assertEquals(1, DownloadManager.getInstance().startDownload(config));
        assertEquals("application/vnd.android.package-archive", TestHost.awaitStarted(5000).getType());
        // So does the reminder, 20 s after the download finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals("application/vnd.android.package-archive", TestHost.awaitStarted(5000).getType());
        for (String entry : TestHost.server.getRequestLog().subList(requests, TestHost.server.getRequestLog().size())) {
            assertFalse(entry, entry.contains("demo.apk"));
        }
    }

    @Test
    public void failedDownloadEndsInTheFailedStateWithNoFileLeft() throws Exception {
        TestHost.start();
        // The URL answers 404.
        ApkDownloadConfig missing = start("com.example.missing", "missing.apk");
        waitForCode(6);
        // The file downloads but is no APK.
        codes.clear();
        ApkDownloadConfig notApk = start("com.example.notapk", "landing.html");
        waitForCode(6);
        assertFalse(codes.toString(), codes.toString().contains("5@"));
        for (ApkDownloadConfig config : new ApkDownloadConfig[] {missing, notApk}) {
            assertFalse(new File(AppUtils.getApkDir(AppContext.getAppContext()), config.getFileName()).exists());
            assertNull(ApkDownloadDao.getInstance(AppContext.getAppContext()).query(config.getDownloadKey()));
        }
    }

    @Test
    public void aListenerThatStopsListeningInItsCallbackLeavesTheNextItsStatus() throws Exception {
        TestHost.start();
        final List<String> first = new ArrayList<>();
        final ApkDownloadConfig key = new ApkDownloadConfig.Builder().setApkName("com.example.missing").build();
        oneShot = new DownloadManager.StatusListener() {
            @Override
            public void onStatusChanged(DownloadStatus status) {
                first.add(status.getCode() + "@" + (int) status.getProgress());
                DownloadManager.getInstance().unsubscribeStatus(key, this);
            }
        };
        DownloadManager.getInstance().subscribeStatus(key, oneShot);
        start("com.example.missing", "missing.apk");
        waitForCode(6);
        assertEquals(1, first.size());
        assertEquals(first.get(0), codes.get(0));
    }
}
