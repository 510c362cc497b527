/*
 * Checks SyrizoAdManager's offer loading against the service and its pickAd rotation. load turns
 * the listener callbacks into a return value: the offer list from onLoaded or the message from
 * onError, waiting up to 10 s on a latch. Each loading test calls init with an app key first. The
 * requests recorded by the service show whether a load was answered from memory or over HTTP.
 */
package com.syrizo.ads.platforms.syrizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrizo.ads.SdkFixture;
import com.syrizo.ads.platforms.syrizo.SyrizoAdManager.AdType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class SyrizoAdManagerTest extends SdkFixture {

    /** The offer list, or the error message. */
    private Object load(AdType type) throws Exception {
        // A one-element array lets the anonymous listener hand back a result. If neither callback
        // comes within 10 s, await returns false and null is returned, so the caller's check
        // fails.
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        SyrizoAdManager.getInstance().loadAds(type, new SyrizoAdManager.AdLoadListener() {
            @Override
            public void onLoaded(ArrayList<SyrizoAdInfo> adList) {
                result[0] = adList;
                done.countDown();
            }

            @Override
            public void onError(String message) {
                result[0] = message;
                done.countDown();
            }
        });
        done.await(10, TimeUnit.SECONDS);
        return result[0];
    }

    @Test
    public void offersAreParsedThenServedFromMemory() throws Exception {
        SyrizoAdManager.getInstance().init("test_key", activity);
        ArrayList<?> offers = (ArrayList<?>) load(AdType.Interstitial);
        assertEquals(2, offers.size());
        SyrizoAdInfo first = (SyrizoAdInfo) offers.get(0);
        assertEquals("interstitial1", first.id);
        assertEquals("https://cdn.offers.example/creative/interstitial1.png", first.creativeUrl);
        // The interstitial request carries size=320x480 and the app key; the service uses the size
        // to choose the offer-list file 320x480.json.
        assertEquals(1, requests("size=320x480", "app_key=test_key").size());
        assertEquals(2, ((ArrayList<?>) load(AdType.Interstitial)).size());
        // A second load makes no new /offer/ request, because the list is kept in memory after the
        // first.
        assertEquals(1, requests("/offer/").size());
    }

    @Test
    public void twoLoadsAtOnceCacheEachOfferOnce() throws Exception {
        SyrizoAdManager.getInstance().init("test_key", activity);
        final CountDownLatch done = new CountDownLatch(2);
        SyrizoAdManager.AdLoadListener listener = new SyrizoAdManager.AdLoadListener() {
            @Override
            public void onLoaded(ArrayList<SyrizoAdInfo> adList) {
                done.countDown();
            }

            @Override
            public void onError(String message) {
            }
        };
        // Holding the requests lock stops the service's handler at requests.add, so both loads are
        // in flight before either is answered. A later load must still see 2 offers, not 4.
        synchronized (server.requests) { // the service answers neither load until this block ends
            SyrizoAdManager.getInstance().loadAds(AdType.Interstitial, listener);
            SyrizoAdManager.getInstance().loadAds(AdType.Interstitial, listener);
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(2, ((ArrayList<?>) load(AdType.Interstitial)).size());
    }

    @Test
    public void anEmptyOrMalformedListOrAnErrorStatusFails() throws Exception {
        File data = Files.createTempDirectory("offers").toFile();
        File lists = new File(data, "offer/get_online_offer_list");
        lists.mkdirs();
        // Writes a banner list whose only entry has just an id, which the test expects to count as
        // no offers. No 320x480 file is written, so the interstitial load gets a 404.
        Files.write(new File(lists, "320x50.json").toPath(), "{\"list\":[{\"id\":\"1\"}]}".getBytes("UTF-8"));
        server.data = data;
        SyrizoAdManager.getInstance().init("test_key", activity);
        // Only the end of the message is fixed; the text before it is not checked.
        assertTrue(((String) load(AdType.Banner)).endsWith("当前地区无广告 广告列表size == 0"));
        assertEquals("网络错误码404", load(AdType.Interstitial));
        server.data = new File("stubs/data-empty");
        assertTrue(((String) load(AdType.Banner)).endsWith("当前地区无广告 广告列表size == 0"));
    }

    @Test
    public void adsRotateThroughOneSharedRound() throws Exception {
        SyrizoAdInfo a = new SyrizoAdInfo(new JSONObject("{\"id\":\"a\"}"));
        SyrizoAdInfo b = new SyrizoAdInfo(new JSONObject("{\"id\":\"b\"}"));
        SyrizoAdInfo c = new SyrizoAdInfo(new JSONObject("{\"id\":\"c\"}"));
        ArrayList<SyrizoAdInfo> list = new ArrayList<SyrizoAdInfo>(Arrays.asList(a, b));
        // The expected picks trace one round shared by all lists. a is unshown, so it is picked.
        // In [a, c] a is already shown, so c is picked. In [a, b] only b is left. After that every
        // ad of [a, b] has been shown, and a comes first again.
        assertSame(a, SyrizoAdManager.pickAd(list));
        assertSame(c, SyrizoAdManager.pickAd(new ArrayList<SyrizoAdInfo>(Arrays.asList(a, c))));
        assertSame(b, SyrizoAdManager.pickAd(list));
        assertSame(a, SyrizoAdManager.pickAd(list));
    }
}
