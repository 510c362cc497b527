/*
 * Drives AdSdk.show for two placements against the fixture's ad service and checks the listener
 * events recorded, in order. Each test first calls configure, which edits the strategy and reward
 * floor in the served config, applies it through AdConfig and initialises SyrizoAdManager before
 * show is called. run then advances the main looper so that load and show callbacks have arrived
 * before events is read.
 */
package com.syrizo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.syrizo.ads.config.AdConfig;
import com.syrizo.ads.config.AdStrategyManager;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.syrizo.SyrizoAdManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AdCacheManagerTest extends SdkFixture {
    /**
     * A synchronized list, because listener calls and the test's reads can happen on different
     * threads; assertEquals compares order as well as content.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final AdListener listener = new AdListener() {
        @Override
        public void onAdImpression() {
            events.add("show");
        }

        @Override
        public void onAdFailed(String msg) {
            events.add("fail:" + msg);
        }

        @Override
        public void onAdLoaded() {
            events.add("loaded");
        }
    };

    /** The stand-in server's config with another strategy and reward floor, applied as fetched. */
    private void configure(String strategy, int rewardFloor) throws Exception {
        // Reads the config file from the service's data folder and changes only
        // data.strategy.strategy and data.behavior.app_reward.ad_floor. refreshConfig takes the
        // whole response text, with its data wrapper.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/fib/gc.json").toPath()), "UTF-8"));
        config.getJSONObject("data").getJSONObject("strategy").put("strategy", strategy);
        config.getJSONObject("data").getJSONObject("behavior").getJSONObject("app_reward").put("ad_floor", rewardFloor);
        AdConfig.getInstance(activity).refreshConfig(config.toString());
        SyrizoAdManager.getInstance().init("test_key", activity);
    }

    @Test
    public void turnsShowsTheFirstAdAsSoonAsItLoads() throws Exception {
        configure("turns", 1);
        AdSdk.show(AdStrategyManager.buttonAppPos, activity, null, listener);
        // Five passes give half a second of looper time, which is expected to be enough for one
        // load and one show.
        run(0.5);
        assertEquals(Arrays.asList("loaded", "show"), events);
    }

    @Test
    public void turnsFailsOnceWhenEveryAdFailed() throws Exception {
        // Switches the served folder before configuring. Over the seven seconds of looper time,
        // the test expects exactly one fail event for the whole turn, not one per ad.
        server.data = new File("stubs/data-empty");
        configure("turns", 1);
        AdSdk.show(AdStrategyManager.buttonAppPos, activity, null, listener);
        run(7);
        assertEquals(Arrays.asList("fail:all fail in turn"), events);
    }

    @Test
    public void rewardIsCachedWhateverTheStrategyAndAFloorOfTwoShowsTwoAds() throws Exception {
        configure("turns", 2);
        AdSdk.show(AdStrategyManager.rewardAppPos, activity, null, listener);
        run(6);
        // With ad_floor 2, the reward placement is expected to show two ads and report no failure,
        // even though the strategy is turns.
        assertEquals(2, Collections.frequency(events, "show"));
        assertEquals(0, events.stream().filter(e -> e.startsWith("fail")).count());
    }

    @Test
    public void aPlacementTheConfigLacksThrows() throws Exception {
        configure("race", 1);
        // app_none is not a placement in the config, and show is expected to throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> AdSdk.show("app_none", activity, null, listener));
    }
}
