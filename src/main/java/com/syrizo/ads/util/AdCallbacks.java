/*
 * Helpers that each deliver one ad event to a listener and do nothing when the listener is null,
 * so callers need no checks of their own. The class also holds a shared listener that writes the
 * four main events to the debug log.
 */
package com.syrizo.ads.util;

import com.syrizo.ads.platforms.a.AdListener;

/**
 * Null-safe forwarding of each ad event to a listener.
 */
public class AdCallbacks {

    /**
     * Overrides only the impression, failed, loaded and closed events; click, video and the other
     * events stay empty. Its lines appear only after Logger.enable, since Logger.debug is silent
     * before that.
     */
    private static final AdListener defaultListener = new AdListener() {
        @Override
        public void onAdImpression() {
            Logger.debug("AdCallbacks onAdImpression");
        }

        @Override
        public void onAdFailed(String msg) {
            Logger.debug("AdCallbacks onAdFailed " + msg);
        }

        @Override
        public void onAdLoaded() {
            Logger.debug("AdCallbacks onAdLoaded");
        }

        @Override
        public void onAdClosed() {
            Logger.debug("AdCallbacks onAdClosed");
        }
    };

    /**
     * A listener that only logs the events.
     */
    public static AdListener getDefault() {
        return defaultListener;
    }

    public static void callFail(AdListener listener, String msg) {
        // A null listener makes the call a no-op, but an exception thrown by a listener still
        // reaches the caller.
        if (listener != null) {
            listener.onAdFailed(msg);
        }
    }

    public static void callLoaded(AdListener listener) {
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    public static void callVideoStart(AdListener listener) {
        if (listener != null) {
            listener.onVideoStart();
        }
    }

    public static void callVideoComplete(AdListener listener, boolean complete) {
        if (listener != null) {
            listener.onVideoComplete(complete);
        }
    }

    public static void callClick(AdListener listener) {
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    public static void callClose(AdListener listener) {
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    public static void callShow(AdListener listener) {
        if (listener != null) {
            listener.onAdImpression();
        }
    }
}
