package com.norvabex.sspsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QySdkInitTest {

    @Test
    public void initWithCallbackReportsSuccessOnMainThreadThenHandsOutTheClient() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        QySdkConfig config = QySdkConfig.newAdConfig().appId("test_app").build();
        QySdk.init(app, config, new QySdk.InitCallBack() {
            @Override
            public void success() {
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? "success:main" : "success:other");
            }

            @Override
            public void fail(int code, String message) {
                calls.add("fail:" + code + ":" + message);
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (calls.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[success:main]", calls.toString());
        QyClient client = QySdk.getAdClient();
        assertNotNull(client);
        assertNotNull(client.createAdNative(app));
        assertSame(client, QySdk.init(app, config));
    }

    @Test
    public void initWithoutAppIdIsRefused() {
        try {
            QySdk.init(RuntimeEnvironment.getApplication(), QySdkConfig.newAdConfig().appId("").build());
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("appId is null"));
        }
    }
}
