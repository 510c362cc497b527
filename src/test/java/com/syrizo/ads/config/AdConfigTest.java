/*
 * Checks how AdConfig chooses, parses, saves and applies its config, and how StrategyConfig reads
 * the strategy section. Tests call either update, which takes the config saved in preferences
 * under ad_cfg_v2.0 over the bundled one, or refreshConfig with a fetched response text. The
 * syrizo app id read from AdStrategyManager tells which config is live: the bundled one gives
 * syrizo and FETCHED gives fetched.
 */
package com.syrizo.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrizo.ads.AdSdk;
import com.syrizo.ads.SdkFixture;
import com.syrizo.ads.util.PrefsHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AdConfigTest extends SdkFixture {
    /**
     * A fetched response whose data holds umeng_id, rate_time, a single syrizo ad entry and a
     * cache strategy of size 3, with no behavior section.
     */
    private static final String FETCHED = "{\"data\":{\"umeng_id\":\"u1\",\"rate_time\":60,"
            + "\"ads\":{\"syrizo\":{\"appid\":\"fetched\",\"priority\":5,\"cp\":[\"c\"]}},"
            + "\"strategy\":{\"strategy\":\"cache\",\"cache_size\":3}}}";

    private static String appId() {
        return AdStrategyManager.getInstance().getAppId("syrizo");
    }

    @Test
    public void theSavedConfigWinsOverTheBundledOne() {
        AdConfig config = AdConfig.getInstance(activity);
        config.update();
        assertEquals("syrizo", appId());
        // Storing the text under the key that update reads makes the next update apply it.
        PrefsHelper.getInstance(activity).putString("ad_cfg_v2.0", FETCHED);
        config.update();
        assertEquals("fetched", appId());
        assertEquals("u1", config.getUmengId());
    }

    @Test
    public void aValidFetchedConfigIsSavedAndAppliedAnInvalidOneIgnored() {
        AdConfig config = AdConfig.getInstance(activity);
        // A response whose data holds only behavior is not applied; the app id stays the bundled
        // one.
        config.refreshConfig("{\"data\":{\"behavior\":{}}}");
        assertEquals("syrizo", appId());
        config.refreshConfig(FETCHED);
        assertEquals("fetched", appId());
        assertEquals(60, config.rateTime);
        assertEquals("cache", StrategyConfig.getInstance().strategy);
        assertEquals(3, StrategyConfig.getInstance().cacheSize);
        // The raw response text is stored unchanged, so a later update applies the same config.
        assertEquals(FETCHED, PrefsHelper.getInstance(activity).getString("ad_cfg_v2.0", ""));
        // Text that is not JSON leaves the last good config live.
        config.refreshConfig("not json");
        assertEquals("fetched", appId());
    }

    @Test
    public void testVersionSwitchesLaterRefreshesToTheBundledConfig() {
        AdConfig config = AdConfig.getInstance(activity);
        // Inserts test_version before umeng_id. That refresh turns test mode on and still applies
        // the fetched config, but the next refresh is expected to give the bundled config even
        // without test_version.
        config.refreshConfig(FETCHED.replace("\"umeng_id\"", "\"test_version\":\"GB,US\",\"umeng_id\""));
        assertTrue(AdSdk.isTestMode());
        assertEquals("fetched", appId());
        config.refreshConfig(FETCHED);
        assertEquals("syrizo", appId());
    }

    @Test
    public void theDefaultsFillWhatAConfigLacks() throws JSONException {
        // Here parseConfig is given the inner config, with no data wrapper. It fills in a race
        // strategy, an add_more entry and an app_reward behavior, while keeping given values such
        // as the rate of 5.
        JSONObject obj = AdConfig.parseConfig(activity, "{\"ads\":{},\"behavior\":{\"app_welcome\":{\"rate\":5,\"ads\":[]}}}");
        assertEquals("race", obj.getJSONObject("strategy").getString("strategy"));
        assertTrue(obj.has("add_more"));
        assertEquals(5, obj.getJSONObject("behavior").getJSONObject("app_welcome").getInt("rate"));
        assertTrue(obj.getJSONObject("behavior").has("app_reward"));
        // Text shaped like a full response, with data at the top and no ads, gives null.
        assertNull(AdConfig.parseConfig(activity, "{\"data\":{\"strategy\":{}}}"));
    }

    @Test
    public void configValuesAndTasksAreRead() {
        AdConfig config = AdConfig.getInstance(activity);
        // The bundled config carries rate_time 1440, returned as a string. A missing object gives
        // null and an absent kochava GUID gives an empty string.
        assertEquals("1440", config.getConfigString("rate_time"));
        assertTrue(config.getConfigObject("ads").has("syrizo"));
        assertNull(config.getConfigObject("missing"));
        assertEquals("", config.getKochavaGuid());
        // Task index 0 gives breakTask and index 3 gives recentTask; index 4 is past the end and
        // gives null.
        assertSame(config.breakTask, config.getTask(0));
        assertSame(config.recentTask, config.getTask(3));
        assertNull(config.getTask(4));
        // Trigger 2 is named home, and an unmapped trigger such as 7 falls back to normal.
        assertEquals("home", AdConfig.getTriggerName(2));
        assertEquals("normal", AdConfig.getTriggerName(7));
    }

    @Test
    public void aWrongStrategyValueStopsTheFieldsAfterIt() throws JSONException {
        StrategyConfig strategy = StrategyConfig.getInstance();
        // Keys absent from the object leave their fields as they were: only cache_size changes,
        // and strategy keeps its default race.
        strategy.applyConfig(new JSONObject("{\"cache_size\":2}"));
        assertEquals(2, strategy.cacheSize);
        assertEquals("race", strategy.strategy);
        try {
            // The test relies on ad_floor being applied before cache_size and strategy after it.
            // The bad cache_size throws with adFloor already 3 and strategy still race.
            strategy.applyConfig(new JSONObject("{\"ad_floor\":3,\"cache_size\":\"many\",\"strategy\":\"turns\"}"));
            fail();
        } catch (JSONException e) {
            assertEquals(3, strategy.adFloor);
            assertEquals("race", strategy.strategy);
        }
    }

    @Test
    public void checkConfigErrorsToastsWhatIsWrongAndLogsTheKeys() throws Exception {
        AdConfig config = AdConfig.getInstance(activity);
        // The test app key together with test mode should put every listed error into one toast,
        // and should log the key and the umeng_id line under SyrizoAds.
        config.init("SIRAD_TEST_APP_KEY");
        AdSdk.setTestMode();
        config.checkConfigErrors();
        String toast = ShadowToast.getTextOfLatestToast();
        // Entries are matched as substrings. umeng_id and kochava_guid include their trailing
        // newline, so each must end a line of the toast.
        for (String error : new String[]{"SirAd Appkey 为测试ID", "umeng_id\n", "kochava_guid\n", "当前为测试模式"}) {
            assertTrue(error, toast.contains(error));
        }
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SyrizoAds")) {
            logged |= item.msg.startsWith("配置KEY:SIRAD_TEST_APP_KEY\numeng_id:");
        }
        assertTrue(logged);
    }
}
