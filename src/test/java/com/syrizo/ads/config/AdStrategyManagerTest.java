/*
 * Checks AdStrategyManager's ad lists and its random pick for a behavior placement. load feeds
 * loadConfig one ads section, with a syrizo entry (app id s1, cp and banner ids) and an admob
 * entry (cp only), together with the behavior given as JSON text. loadConfig is called again on
 * the same singleton mid-test, so later results follow the last config loaded.
 */
package com.syrizo.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrizo.ads.SdkFixture;
import com.syrizo.ads.config.AdStrategyManager.AdInfo;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;

public class AdStrategyManagerTest extends SdkFixture {

    private static AdStrategyManager load(String behavior) throws Exception {
        AdStrategyManager manager = AdStrategyManager.getInstance();
        manager.loadConfig(new JSONObject("{\"ads\":{\"syrizo\":{\"appid\":\"s1\",\"priority\":7,\"cp\":[\"c1\"],\"banner\":[\"b1\"]},"
                + "\"admob\":{\"priority\":50,\"cp\":[\"a1\"]}},\"behavior\":" + behavior + "}"));
        return manager;
    }

    @Test
    public void listsKeepRegisteredAdsWithIdsSortedByPriority() throws Exception {
        // Only syrizo's cp and banner entries are expected to remain. The admob entry is left out,
        // and so is the native entry, whose type has no ids in the ads section. cp (priority 90)
        // comes before banner (10).
        AdStrategyManager manager = load("{\"pos\":{\"ads\":[{\"name\":\"syrizo\",\"type\":\"banner\",\"priority\":10},"
                + "{\"name\":\"admob\",\"type\":\"cp\"},{\"name\":\"syrizo\",\"type\":\"cp\",\"priority\":90},"
                + "{\"name\":\"syrizo\",\"type\":\"native\"}]}}");
        // The default mode and avg must give the same list here.
        for (String mode : new String[]{"", "avg"}) {
            ArrayList<AdInfo> list = manager.getAdList("pos", mode);
            assertEquals(2, list.size());
            assertEquals("cp", list.get(0).type);
            assertEquals(90, list.get(0).priority);
            assertEquals("banner", list.get(1).type);
            assertEquals("pos", list.get(1).pos);
        }
        // An unknown placement gives null, while an unknown platform's app id is an empty string.
        assertNull(manager.getAdList("none", ""));
        assertEquals("s1", manager.getAppId("syrizo"));
        assertEquals("", manager.getAppId("none"));
    }

    @Test
    public void thePickIsWeightedByPriorityAndGatedByRate() throws Exception {
        AdStrategyManager manager = load("{\"pos\":{\"ads\":[{\"name\":\"syrizo\",\"type\":\"cp\",\"priority\":100},"
                + "{\"name\":\"admob\",\"type\":\"cp\",\"priority\":0}]},"
                + "\"off\":{\"rate\":0,\"ads\":[{\"name\":\"syrizo\",\"type\":\"cp\"}]},"
                + "\"gone\":{\"ads\":[{\"name\":\"mopub\",\"type\":\"cp\",\"ids\":[\"m1\"]}]}}");
        // A priority-0 entry is never expected to win, so all 100 picks give syrizo.
        for (int i = 0; i < 100; i++) {
            assertEquals("syrizo", manager.getAdInfo("pos").name);
        }
        assertTrue(manager.isGroupAvailable("pos"));
        // rate 0 closes a placement: isGroupAvailable is false and getAdInfo gives null. gone
        // names a platform absent from ads and none names no placement, and both also give null.
        assertFalse(manager.isGroupAvailable("off"));
        assertNull(manager.getAdInfo("off"));
        assertNull(manager.getAdInfo("gone"));
        assertNull(manager.getAdInfo("none"));
        boolean[] seen = new boolean[2];
        load("{\"pos\":{\"ads\":[{\"name\":\"syrizo\",\"type\":\"cp\",\"priority\":50},{\"name\":\"admob\",\"type\":\"cp\",\"priority\":50}]}}");
        // With equal priorities, 200 picks should reach both names. A fair pick would fail this
        // only if one side won every pick, a chance of 2 to the power -199.
        for (int i = 0; i < 200; i++) {
            seen[manager.getAdInfo("pos").name.equals("syrizo") ? 0 : 1] = true;
        }
        assertTrue(seen[0] && seen[1]);
    }
}
