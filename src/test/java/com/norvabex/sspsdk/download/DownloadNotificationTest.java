package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.QySdkConfig;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.download2.DownloadStatus;
import com.norvabex.sspsdk.util.AppContext;

import com.norvabex.sspsdk.thread.ThreadPoolBase;
import com.norvabex.sspsdk.thread.ThreadPools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** A host app that allows notifications sees the download in one; a tap on it goes on or retries. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationTest {
    private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
    private final DownloadManager.StatusListener listener = new DownloadManager.StatusListener() {
        @Override
        public void onStatusChanged(DownloadStatus status) {
            if (status.getCode() != 1 || status.getProgress() > 0) {
                codes.add(status.getCode());
            }
        }
    };

    /** TestHost.start inits without custom-made settings; this host app opts in to notifications. */
    private static void initWithNotifications() throws Exception {
        TestHost.init(QySdkConfig.newAdConfig().appId("test_app").qyCustomMade(new QyCustomMade() {
            public String getOaid() {
                return null;
            }
        }).build());
    }

    private ApkDownloadConfig start(String apkName, String appName, String file) {
        return TestHost.startDownload(apkName, appName, file, listener);
    }

    private void waitForCode(int code) throws Exception {
        TestHost.awaitItem(codes, code, 20000);
    }

    /**
     * The state is sent from the download's run on the background pool before the run lets go of
     * the task; a start meanwhile is dropped. So a tap waits for the run to end, as a person's
     * would come later.
     */
    private static void awaitRunEnded() throws Exception {
        java.lang.reflect.Field field = ThreadPoolBase.class.getDeclaredField("executor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(ThreadPools.backgroundPool());
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        }, 20000));
    }

    /** The notification of the app's download, as the status bar shows it. */
    private static Notification shown(String appName) {
        NotificationManager manager = (NotificationManager) AppContext.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification found = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text(n).contains("《" + appName + "》")) {
                assertNull(found);
                found = n;
            }
        }
        return found;
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void notificationShowsTheProgressAndItsTapResumesOrRetries() throws Exception {
        initWithNotifications();
        ApkDownloadConfig config = start("com.example.standin.app", "Demo App", "demo.apk");
        waitForCode(1);
        Notification n = shown("Demo App");
        assertTrue(text(n), text(n).startsWith("正在下载《Demo App》|下载进度: "));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // A second click pauses; the same notification then offers to go on.
        assertEquals(1, DownloadManager.getInstance().startDownload(config));
        waitForCode(2);
        assertEquals("《Demo App》下载暂停|点击继续", text(shown("Demo App")));
        // A tap on the notification: the system sends its broadcast.
        awaitRunEnded();
        shown("Demo App").contentIntent.send();
        waitForCode(5);
        n = shown("Demo App");
        assertEquals("《Demo App》下载完成|点击安装", text(n));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));

        // A failed download's notification offers a retry, and its tap downloads again.
        start("com.example.missing", "Gone App", "missing.apk");
        waitForCode(6);
        assertEquals("《Gone App》下载错误|点击重试", text(shown("Gone App")));
        codes.clear();
        awaitRunEnded();
        shown("Gone App").contentIntent.send();
        waitForCode(6);
        int requests = 0;
        for (String entry : TestHost.server.getRequestLog()) {
            requests += entry.startsWith("/creative/missing.apk") ? 1 : 0;
        }
        assertEquals(2, requests);
    }
}
