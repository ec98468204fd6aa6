package com.norvabex.sspsdk.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSession;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.adrequest.AdProvider;
import com.norvabex.sspsdk.adrequest.AdRequestCallback;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.type.AdType;
import com.norvabex.sspsdk.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Before
    public void setUp() throws Exception {
        TestHost.start();
    }

    @Test
    public void bannerImpressionAndClickReachTheStandInAndPingbacksReachScp2() throws Exception {
        final AdItem[] item = new AdItem[1];
        AdProvider.builder().setAdType(AdType.BANNER).setAdnEnabled(true)
                .setAdSlot(QyAdSlot.newQyBannerAdSlot().codeId("banner_image").build())
                .setListener(new AdRequestCallback() {
                    @Override
                    public void onAdLoaded(AdSlotGroup group) {
                        item[0] = group.getAds().get(0);
                    }

                    @Override
                    public void onAdFailed(int code, String msg) {
                    }
                })
                .build().startRequest();
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item[0] != null;
            }
        }, 20000));
        assertTrue(TestHost.serverGot("/scp2.gif", 20000));

        AdEventDispatcher.getInstance().trackAdEvent(item[0], AdEvent.AD_EVENT_IMPRESSION, null);
        for (String path : new String[] {"/track2?", "/etx?", "/dsp_track3?"}) {
            assertTrue(path, serverGot(path, "0"));
        }
        assertTrue(TestHost.serverGot("/tp/impression?cr=201", 20000));

        AdEventDispatcher.getInstance().trackAdEvent(item[0], AdEvent.AD_EVENT_CLICK,
                Collections.<AdDataKey, Object>singletonMap(AdDataKey.KEY_CLICK_AREA, AdClickArea.GRAPHIC));
        for (String path : new String[] {"/track2?", "/etx?", "/dsp_track3?"}) {
            assertTrue(path, serverGot(path, "1"));
        }
        assertTrue(TestHost.serverGot("/tp/click?cr=201", 20000));
    }

    /** Waits for a request to the path whose action parameter "a" is the event code. */
    private static boolean serverGot(final String path, final String code) throws Exception {
        return TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String entry : TestHost.server.getRequestLog()) {
                    if (entry.startsWith(path) && code.equals(Uri.parse(entry).getQueryParameter("a"))) {
                        return true;
                    }
                }
                return false;
            }
        }, 20000);
    }

    private static AdItem localItem() throws Exception {
        String tp = "http://tp.example/%s?id=[QIYI_ID]&ip=__IP__&x=__DOWN_X__";
        JSONObject ad = new JSONObject()
                .put("templateType", "banner_pic")
                .put("creativeObject", new JSONObject().put("url", "http://cdn.example/a.png"))
                .put("clickThroughUrl", "http://lp.example/")
                .put("impressionTracking", new JSONObject().put("thirdPartyTracking",
                        new JSONArray().put(String.format(tp, "imp"))))
                .put("clickTracking", new JSONObject().put("thirdPartyTracking",
                        new JSONArray().put(String.format(tp, "click"))))
                .put("eventTracking", new JSONArray().put(new JSONObject().put("event", "start")
                        .put("tracking", new JSONArray().put("http://tp.example/start"))))
                .put("iqiyiTracking", new JSONObject()
                        .put("cupidTracking", new JSONObject().put("params", new JSONObject().put("c", "7"))
                                .put("events", new JSONArray().put("0").put("1").put("4")))
                        .put("adxTracking", new JSONObject().put("params", new JSONObject().put("c", "7"))
                                .put("events", new JSONArray().put("0").put("1")))
                        .put("qilinTracking", new JSONObject().put("params", new JSONObject().put("p", "9"))
                                .put("events", new JSONArray().put("0"))));
        JSONObject response = new JSONObject()
                .put("adSlots", new JSONArray().put(new JSONObject()
                        .put("adZoneId", "z").put("ads", new JSONArray().put(ad))))
                .put("cupidExtras", new JSONObject().put("clientIp", "10.1.2.3"));
        AdSession session = new AdSession("u", "k", 1);
        session.setSlotType(AdType.BANNER);
        return new AdSlotGroup(session, response).getAds().get(0);
    }

    @Test
    public void trackingUrlsHaveMacrosReplacedAndAreSigned() throws Exception {
        AdItem item = localItem();
        String id = DeviceInfo.getInstance().getSdkUniqueId();
        assertEquals(Collections.singletonList("http://tp.example/imp?id=" + id + "&ip=10.1.2.3&x=__DOWN_X__"),
                item.getTrackingUrls("thirdParty", TrackingEvent.TRACKING_IMPRESSION));
        item.putTrackingValue(AdDataKey.KEY_TOUCH_START_X, 12);
        assertEquals(Collections.singletonList("http://tp.example/click?id=" + id + "&ip=10.1.2.3&x=12"),
                item.getTrackingUrls("thirdParty", TrackingEvent.TRACKING_CLICK));

        Uri cupid = Uri.parse(item.getTrackingUrls("cupidTracking", TrackingEvent.TRACKING_CLICK).get(0));
        assertEquals("1", cupid.getQueryParameter("ve"));
        assertEquals(CommonUtils.md5Hex(values(cupid, "a", "b", "c", "d", "r") + "cupid"), cupid.getQueryParameter("s"));
        Uri adx = Uri.parse(item.getTrackingUrls("adxTracking", TrackingEvent.TRACKING_CLICK).get(0));
        assertEquals(CommonUtils.md5Hex(values(adx, "a", "v", "b", "c", "r", "d", "q") + "qax-track"),
                adx.getQueryParameter("s"));
        Uri qilin = Uri.parse(item.getTrackingUrls("qilinTracking", TrackingEvent.TRACKING_IMPRESSION).get(0));
        assertEquals(CommonUtils.md5Hex(values(qilin, "et", "q", "req", "p", "a", "g") + "qilin").substring(8, 15),
                qilin.getQueryParameter("feckm"));
    }

    private static String values(Uri uri, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (uri.getQueryParameter(name) != null) {
                sb.append(uri.getQueryParameter(name));
            }
        }
        return sb.toString();
    }

    @Test
    public void eachEventGoesOnlyToTheCategoriesThatListIt() throws Exception {
        AdItem item = localItem();
        String close = item.getTrackingUrls("cupidTracking", TrackingEvent.TRACKING_CLOSE).get(0);
        assertEquals("4", Uri.parse(close).getQueryParameter("a"));
        assertNull(item.getTrackingUrls("adxTracking", TrackingEvent.TRACKING_CLOSE));
        assertNull(item.getTrackingUrls("qilinTracking", TrackingEvent.TRACKING_CLICK));
        assertNull(item.getTrackingUrls("thirdParty", TrackingEvent.TRACKING_CLOSE));
        assertEquals(Collections.singletonList("http://tp.example/start"),
                item.getTrackingUrls("thirdParty", TrackingEvent.TRACKING_START));
        assertNotNull(item.getTrackingUrls("adxTracking", TrackingEvent.TRACKING_IMPRESSION));
    }

    @Test
    public void eventsAreMarkedOnceEachAndStopResetsOnlyStats() throws Exception {
        AdItem item = localItem();
        assertTrue(item.markTrackingOnce(TrackingEvent.TRACKING_IMPRESSION));
        assertFalse(item.markTrackingOnce(TrackingEvent.TRACKING_IMPRESSION));
        assertTrue(item.markTrackingOnce(TrackingEvent.TRACKING_CLICK));
        assertTrue(item.markStatOnce(EventType.AD_START));
        assertFalse(item.markStatOnce(EventType.AD_START));
        assertTrue(item.markStatOnce(EventType.ADX_TRACKING_SUCCESS));
        item.resetStatusFlags();
        assertTrue(item.markStatOnce(EventType.AD_START));
        assertFalse(item.markTrackingOnce(TrackingEvent.TRACKING_IMPRESSION));
    }
}
