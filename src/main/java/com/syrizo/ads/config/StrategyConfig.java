/*
 * Process-wide holder of the strategy settings. applyConfig overwrites only the keys present in
 * the given object, so absent keys keep their earlier or default values across reloads. A wrongly
 * typed value throws JSONException, leaving the fields set before it already updated.
 */
package com.syrizo.ads.config;

import org.json.JSONException;
import org.json.JSONObject;

public class StrategyConfig {
    private static StrategyConfig instance;
    public int cacheUpdateGap = 1;
    public int cacheDiscardGap = 20;
    public int cacheSize = 1;
    public String strategy = "race";
    public String priorityMode = "";
    public int adFloor = 1;

    private StrategyConfig() {
    }

    public static StrategyConfig getInstance() {
        if (instance == null) {
            instance = new StrategyConfig();
        }
        return instance;
    }

    public void applyConfig(JSONObject obj) throws JSONException {
        if (obj.has("ad_floor")) {
            adFloor = obj.getInt("ad_floor");
        }
        if (obj.has("cache_update_gap")) {
            cacheUpdateGap = obj.getInt("cache_update_gap");
        }
        if (obj.has("cache_discard_gap")) {
            cacheDiscardGap = obj.getInt("cache_discard_gap");
        }
        if (obj.has("cache_size")) {
            cacheSize = obj.getInt("cache_size");
        }
        if (obj.has("strategy")) {
            strategy = obj.getString("strategy");
        }
        if (obj.has("priority_mode")) {
            priorityMode = obj.getString("priority_mode");
        }
    }

    @Override
    public String toString() {
        // The cache settings are printed only for the "cache" strategy.
        if ("cache".equals(strategy)) {
            return strategy + " mode=" + priorityMode + "\n"+"cache size " + cacheSize + " update gap = " + cacheUpdateGap + " discard gap=" + cacheDiscardGap;
        }
        return strategy + " mode=" + priorityMode;
    }
}
