/*
 * Being abstract yet having no abstract methods, it can only be used through a subclass, most
 * often an anonymous one as in AdSdk.showWelcome.
 */
package com.syrizo.ads.platforms.a;

/**
 * Ad events, each a no-op by default, so subclasses override only the ones they need.
 */
public abstract class AdListener {
    public void onAdImpression() {
    }

    public void onAdFailed(String msg) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onVideoStart() {
    }

    public void onVideoComplete(boolean complete) {
    }

    public void onDisplay() {
    }

    public void onComplete() {
    }

    public void onVisibilityChanged(boolean visible) {
    }
}
