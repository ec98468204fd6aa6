package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.util.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config's download types choose who gets the app: a market, a deep link, or the SDK's own download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadHandlerFactoryTest {

    private static String click(String apkName, String extraJson) throws Exception {
        ApkDownloadConfig config = new ApkDownloadConfig.Builder().setApkName(apkName).setAppName("Demo App")
                .setDownloadUrl(TestHost.server.getBaseUrl() + "/creative/demo.apk").setExtraJson(extraJson).build();
        assertEquals(1, DownloadManager.getInstance().startDownload(config));
        Intent started = shadowOf((Application) AppContext.getAppContext()).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void downloadTypesChooseTheHandler() throws Exception {
        TestHost.start();
        assertEquals("market://details?id=com.example.a", click("com.example.a", "{\"firstDownloadType\":3}"));
        // The market's row is stored with the handler's type.
        assertEquals(3, ApkDownloadDao.getInstance(AppContext.getAppContext()).query("com.example.a").getRealDt());
        assertEquals("demoapp://open", click("com.example.b",
                "{\"firstDownloadType\":8,\"downloadDeepLink\":\"demoapp://open\"}"));
        // No OEM browser on this device: the tool type's market is next.
        assertEquals("market://details?id=com.example.c", click("com.example.c",
                "{\"firstDownloadType\":4,\"downloadToolType\":5}"));
        // A deep-link type without a link ends in the SDK's own download.
        assertEquals(null, click("com.example.standin.app", "{\"firstDownloadType\":8}"));
        assertTrue(TestHost.serverGot("/creative/demo.apk", 5000));
    }
}
