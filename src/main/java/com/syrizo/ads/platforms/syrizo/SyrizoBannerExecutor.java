/*
 * Drives a SyrizoBannerView as a banner. initialize starts the load and turns the view's events
 * into the executor's report calls, and show puts the view on screen. The ad type comes from
 * getAdType, so a subclass changes what is loaded by overriding it.
 */
package com.syrizo.ads.platforms.syrizo;

import android.content.Context;
import android.view.ViewGroup;

import com.syrizo.ads.platforms.a.AdExecutor;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.syrizo.a.SyrizoBannerView;

/**
 * A Syrizo offer as a banner: loaded on initialize, put in the container on show.
 */
public class SyrizoBannerExecutor extends AdExecutor {
    protected SyrizoBannerView view;

    protected SyrizoAdManager.AdType getAdType() {
        return SyrizoAdManager.AdType.Banner;
    }

    @Override
    public void initialize(Context context, ViewGroup adContainer, AdListener listener) {
        super.initialize(context, adContainer, listener);
        view = new SyrizoBannerView(context);
        view.load(getAdType(), new AdListener() {
            @Override
            public void onAdLoaded() {
                reportRequest();
            }

            @Override
            public void onAdFailed(String msg) {
                reportError(msg);
            }

            @Override
            public void onAdImpression() {
                reportImpression();
            }

            @Override
            public void onAdClosed() {
                // Calls the overridable close, so a full-screen subclass can dismiss its window
                // before the close is reported.
                close();
            }
        });
    }

    protected void close() {
        reportClose();
    }

    /**
     * Shows the loaded ad.
     */
    @Override
    public void show() {
        // Needs initialize to have run first, since view is only created there. bindAd runs before
        // the view is added, and onShown runs only once it is in the container.
        view.bindAd();
        addToContainer(view);
        view.onShown();
    }
}
