/*
 * A single shared instance of an AdListener subclass that overrides nothing, unlike
 * AdCallbacks.getDefault, which logs.
 */
package com.syrizo.ads.util;

import com.syrizo.ads.platforms.a.AdListener;

/**
 * A listener that ignores every event.
 */
public class SilentAdListener extends AdListener {
    private static final SilentAdListener instance = new SilentAdListener();

    public static AdListener getDefault() {
        return instance;
    }
}
