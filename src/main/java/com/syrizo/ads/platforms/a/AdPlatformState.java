package com.syrizo.ads.platforms.a;

import java.util.HashSet;

/**
 * Base with no-op lifecycle hooks, so subclasses override only the ones they need.
 */
public abstract class AdPlatformState {
    public HashSet<String> ids = new HashSet<>();
    public long lastTime = 0;
    public void onStart() {

    }
    public void onStop() {

    }
}
