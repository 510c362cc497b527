/*
 * Maps a provider name and an ad type to a new ad executor. isRegistered and getPlatformFor both
 * go through the same lookup, so they always agree.
 */
package com.syrizo.ads;

import com.syrizo.ads.config.AdStrategyManager;
import com.syrizo.ads.config.AdStrategyManager.AdInfo;
import com.syrizo.ads.platforms.a.AdExecutor;
import com.syrizo.ads.platforms.syrizo.SyrizoBannerExecutor;
import com.syrizo.ads.platforms.syrizo.SyrizoInterstitialExecutor;

/**
 * The ad platforms this SDK has, by provider name and ad type.
 */
public class AdRegistry {
    private static final AdRegistry instance = new AdRegistry();

    public static AdRegistry getInstance() {
        return instance;
    }

    public boolean isRegistered(String name, String type) {
        // Answers by building an executor and discarding it; a SyrizoBannerExecutor creates and
        // loads its view only in initialize, so nothing is loaded by it here.
        return create(name, type) != null;
    }

    /**
     * A new executor on each call, or null when no platform serves the ad.
     */
    public AdExecutor getPlatformFor(AdInfo info) {
        return create(info.name, info.type);
    }

    private AdExecutor create(String name, String type) {
        // Only the syrizo name with the banner or cp type gives an executor, and cp maps to the
        // full-screen one. Any other pair, including a null name or type, gives null.
        if (AdStrategyManager.syrizoName.equals(name)) {
            if (AdStrategyManager.bannerType.equals(type)) {
                return new SyrizoBannerExecutor();
            }
            if (AdStrategyManager.cpType.equals(type)) {
                return new SyrizoInterstitialExecutor();
            }
        }
        return null;
    }
}
