package com.norvabex.sspsdk.adrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.AdSlotGroup;
import com.norvabex.sspsdk.type.AdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdProviderTest {
    private IQYNative adNative;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        adNative = TestHost.start();
    }

    /** Requests codeId as type the way the loaders do; returns the AdSlotGroup or "code:msg". */
    private Object request(AdType type, String codeId) throws Exception {
        results.clear();
        AdProvider.builder()
                .setAdType(type)
                .setAdnEnabled(AdType.BANNER.equals(type))
                .setAdSlot(QyAdSlot.newQyAdSlot().codeId(codeId).build())
                .setListener(new AdRequestCallback() {
                    @Override
                    public void onAdLoaded(AdSlotGroup adSlotGroup) {
                        results.add(adSlotGroup);
                    }

                    @Override
                    public void onAdFailed(int code, String msg) {
                        results.add(code + ":" + msg);
                    }
                })
                .build()
                .startRequest();
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        }, 20000));
        return results.get(0);
    }

    @Test
    public void bannerRequestGetsTheSlotsParsedAds() throws Exception {
        AdSlotGroup group = (AdSlotGroup) request(AdType.BANNER, "banner_image");
        assertEquals("banner_image", group.getAdZoneId());
        assertEquals(1, group.getDirectAdCount());
        AdItem item = group.getAds().get(0);
        assertEquals("201", item.getCreativeId());
        assertEquals(TestHost.server.getBaseUrl() + "/creative/banner.png", item.getUrl());
        assertEquals(TestHost.server.getBaseUrl() + "/creative/landing.html?cr=201", item.getClickThroughUrl());
    }

    @Test
    public void errorsEndInTheSdksCodes() throws Exception {
        assertEquals("3:no ad slot for code id nothing_here", request(AdType.BANNER, "nothing_here"));
        // a banner item under a reward request has no roll media URL, so it is dropped
        assertEquals("4:no_url:1", request(AdType.REWARD, "banner_image"));

        AdServer stopped = AdServer.start(0);
        stopped.stop();
        try {
            AdConfigCache.setMixerUrl(stopped.getMixerUrl());
            assertEquals("1:http error", request(AdType.BANNER, "banner_image"));
            // a page that is not the wire format
            AdConfigCache.setMixerUrl(TestHost.server.getBaseUrl() + "/creative/landing.html");
            assertTrue(((String) request(AdType.BANNER, "banner_image")).startsWith("2:"));
        } finally {
            AdConfigCache.setMixerUrl(TestHost.server.getMixerUrl());
        }
    }

    @Test
    public void emptyCodeIdIsRefusedWithSix() {
        final List<String> errors = new ArrayList<>();
        adNative.loadBannerAd(QyAdSlot.newQyBannerAdSlot().codeId("").build(), new IQYNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(IQyBanner banner) {
                errors.add("loaded");
            }

            @Override
            public void onError(int code, String msg) {
                errors.add(code + ":" + msg);
            }
        });
        assertEquals("[6:code id or load callback is null]", errors.toString());
    }
}
