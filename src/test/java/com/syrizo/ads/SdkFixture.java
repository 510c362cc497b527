/*
 * Base for the SDK's Robolectric tests. Before each test it resets the SDK's static singletons and
 * caches through reflection, starts an AdServiceStub over stubs/data, publishes its URL in the
 * syrizo.server property, builds an activity for UnityPlayer and then makes the Unity2Android
 * bridge. Subclasses drive the SDK and use run to advance the main looper, awaitServerConfig or
 * awaitRequests to wait for background HTTP work, and messages or requests to read what reached
 * Unity and the service. After each test the server stops and the property is cleared.
 */
package com.syrizo.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.cj5260.unitysdk.Unity2Android;
import com.syrizo.ads.config.AdConfig;
import com.syrizo.ads.config.AdStrategyManager;
import com.syrizo.ads.config.StrategyConfig;
import com.syrizo.ads.platforms.syrizo.SyrizoAdManager;
import com.syrizo.ads.platforms.syrizo.a.SyrizoBannerView;
import com.syrizo.stub.AdServiceStub;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * A Unity activity, the bridge, and the stand-in ad service; the SDK's singletons are cleared
 * before each test, since Robolectric keeps static state between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkFixture {
    protected AdServiceStub server;
    protected Activity activity;
    protected Unity2Android unity;

    @Before
    public void startSdkFixture() throws Exception {
        set(AdConfig.class, "instance", null);
        set(SyrizoAdManager.class, "instance", null);
        set(SyrizoAdManager.class, "shownIds", null);
        set(SyrizoBannerView.class, "manager", null);
        set(AdStrategyManager.class, "instance", null);
        set(AdStrategyManager.class, "adsJson", new JSONObject());
        set(AdStrategyManager.class, "avgCounts", new HashMap<String, Integer>());
        set(StrategyConfig.class, "instance", null);
        set(AdCacheManager.class, "cachedAds", new ArrayList<Object>());
        set(AdSdk.class, "testMode", false);
        // Port 0 lets the operating system choose a free port; url() reads back the bound port, so
        // the property carries the real one.
        server = new AdServiceStub(new File("stubs/data"), 0);
        System.setProperty("syrizo.server", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Assigned in every test, because a static field keeps the previous test's activity
        // otherwise.
        UnityPlayer.currentActivity = activity;
        unity = new Unity2Android();
    }

    @After
    public void stopSdkFixture() {
        server.stop();
        System.clearProperty("syrizo.server");
    }

    /**
     * Writes a private static field by name; the null target works only because the field is
     * static. A misspelt name fails the test with NoSuchFieldException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** initAD, with the server's config fetched and applied. */
    protected void initAD() throws Exception {
        // initAD must report true; the config fetch goes on in the background, so the wait comes
        // after.
        assertTrue(unity.initAD("test_key"));
        awaitServerConfig();
    }

    protected static void awaitServerConfig() throws InterruptedException {
        // Polls every 20 ms, at most 250 times (about 5 s), until getAppId("syrizo") returns
        // syrizo_server. On timeout it returns silently, so a later assertion is what fails.
        for (int i = 0; i < 250 && !"syrizo_server".equals(AdStrategyManager.getInstance().getAppId("syrizo")); i++) {
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for the given seconds of looper time, giving background work real time. */
    protected void run(double seconds) throws InterruptedException {
        // Each pass sleeps 30 ms of real time for background threads, then moves the main looper
        // 100 ms forward and runs what fell due. So run(0.5) makes 5 passes, which is 0.5 s of
        // looper time and about 150 ms of wall time. Fractions round up: run(0.05) still makes one
        // pass.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The UnitySendMessage calls so far, as object.method(arg). */
    protected static List<String> messages() {
        List<String> sent = new ArrayList<String>();
        // Reads back the lines that UnityPlayer.UnitySendMessage logs under the Unity tag, in
        // logged order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /** The requests with all the given parts, once there are count of them or 5 s have passed. */
    protected List<String> awaitRequests(int count, String... parts) throws InterruptedException {
        // Uses the same 20 ms, 250-try poll as awaitServerConfig. It can return fewer than count
        // requests if they never arrive, so callers assert on the size.
        for (int i = 0; i < 250 && requests(parts).size() < count; i++) {
            Thread.sleep(20);
        }
        return requests(parts);
    }

    /** The requests the ad service got that contain all the given parts. */
    protected List<String> requests(String... parts) {
        List<String> found = new ArrayList<String>();
        // Iterating needs the list's own lock, which Collections.synchronizedList requires. While
        // this lock is held, the service's handler waits at requests.add, and SyrizoAdManagerTest
        // uses that to hold back answers.
        synchronized (server.requests) {
            for (String request : server.requests) {
                boolean all = true;
                for (String part : parts) {
                    // A request matches only if it contains every part; with no parts, every
                    // request matches.
                    all &= request.contains(part);
                }
                if (all) {
                    found.add(request);
                }
            }
        }
        return found;
    }
}
