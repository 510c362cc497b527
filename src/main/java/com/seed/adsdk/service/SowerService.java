/*
 * Starts the SDK for an app key. The config singleton is initialised first, then the ad manager,
 * both with the same key and application.
 */
package com.seed.adsdk.service;

import android.app.Application;

import com.syrizo.ads.config.AdConfig;
import com.syrizo.ads.platforms.syrizo.SyrizoAdManager;

/**
 * The SDK's start: applies the config and sets up the offer client for the app key.
 */
public class SowerService {

    public static void start(Application application, String appKey) {
        AdConfig.getInstance(application).init(appKey);
        SyrizoAdManager.getInstance().init(appKey, application);
    }
}
