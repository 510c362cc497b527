/*
 * Static entry points that the game layer calls. Each show or preload hands its work to a fresh
 * AdCacheManager, and the welcome call wraps the caller's Runnable in a listener.
 */
package com.syrizo.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.syrizo.ads.config.AdStrategyManager;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.a.AdPlatformState;
import com.syrizo.ads.util.Logger;

/**
 * The SDK's public calls.
 */
public class AdSdk {
    /**
     * Set by AdConfig when the config's test_version names this country: the SDK is in test mode
     * and uses the bundled config.
     */
    private static boolean testMode = false;

    /**
     * Once set, the flag stays true for the life of the process; nothing in this class clears it.
     */
    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode() {
        testMode = true;
    }

    public static void log(String msg) {
        // Goes through Logger.info, so the line appears only after Logger.enable has been called.
        Logger.info(msg);
    }

    /**
     * Loads the app_preload ads, and again every 30 s while this is the latest preload.
     */
    public static void preload(Activity activity, AdPlatformState state) {
        AdCacheManager.newInstance().preload(activity, state);
    }

    public static void show(String pos, Activity activity, ViewGroup container, AdListener listener) {
        // A null container is passed for full-screen positions, as showWelcome does.
        AdCacheManager.newInstance().load(activity, pos, container, listener);
    }

    /**
     * Shows the welcome ad; onFinish runs when it is closed or when none could be shown.
     */
    public static void showWelcome(Activity activity, final Runnable onFinish) {
        show(AdStrategyManager.welcomeAppPos, activity, null, new AdListener() {
            @Override
            public void onAdClosed() {
                // onFinish must not be null: it is called without a check, from either the closed
                // event or the failed event.
                onFinish.run();
            }

            @Override
            public void onAdFailed(String msg) {
                onFinish.run();
            }
        });
    }
}
