package com.syrizo.ads.platforms.a;

import java.util.HashSet;

/**
 * One preload's state: the ad types already reported, the preload's start time, and no-op
 * callbacks for the first loaded interstitial and reward ad, so subclasses override only the ones
 * they need.
 */
public abstract class AdPlatformState {
    public HashSet<String> loadedTypes = new HashSet<>();
    public long lastTime = 0;
    public void onInterstitialLoaded() {

    }
    public void onRewardLoaded() {

    }
}
