/*
 * Builds tracking GET requests and fires each one on its own thread. A game event is built from
 * the package name plus an event name and an optional value. A per-platform ad event goes through
 * TrackingRequest, which appends the package and an event name to the URL it was given. Nothing is
 * queued or retried, and requests sent together may arrive in any order.
 */
package com.syrizo.ads.util;

import android.content.Context;
import android.net.Uri;

import com.syrizo.ads.config.AdConfig;
import com.syrizo.ads.config.AdStrategyManager.AdInfo;

import java.util.ArrayList;

/**
 * The SDK's tracking side: ad events go to the tracking URL of their platform, game events to
 * the same server's event URL. Each is one GET on a background thread.
 */
public class AppInitializer {
    private static final String trackingServer = "https://track.example";
    /**
     * [platform] stays in the text as a placeholder; this class does not fill it in.
     */
    public static String trackingUrlTemplate = trackingServer + "/ad/track?platform=[platform]";

    private final Context context;

    private AppInitializer(Context context) {
        this.context = context;
    }

    public static AppInitializer getInstance(Context context) {
        // A new object on each call; it holds only the context, so nothing is shared between
        // instances.
        return new AppInitializer(context);
    }

    /**
     * The analytics keys that the config holds.
     */
    public ArrayList<String> getKeyList() {
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("umeng_id:" + AdConfig.getInstance(context).getUmengId());
        keys.add("kochava_guid:" + AdConfig.getInstance(context).getKochavaGuid());
        return keys;
    }

    public void trackEvent(String name, String value) {
        // Example: trackEvent("jump", "3") in package com.syrizo.ads requests
        // /ad/event?package=com.syrizo.ads&name=jump&value=3. A null value drops the value
        // parameter.
        send(trackingServer + "/ad/event?package=" + Uri.encode(context.getPackageName())
                + "&name=" + Uri.encode(name) + (value == null ? "" : "&value=" + Uri.encode(value)));
    }

    public void trackEvent(String name) {
        trackEvent(name, null);
    }

    private static void send(final String url) {
        // The status code, or -1 when HttpClient got no answer, is only logged; the caller gets no
        // result back.
        new Thread() {
            @Override
            public void run() {
                Logger.debug("track " + new HttpClient().get(url) + " " + url);
            }
        }.start();
    }

    /**
     * The events of one ad executor, sent to its platform's tracking URL.
     */
    public static class TrackingRequest {
        private final String url;

        public TrackingRequest(String url) {
            this.url = url;
        }

        private void track(Context context, String event) {
            // The stored url already carries a query string, so every parameter is appended with
            // &.
            send(url + "&package=" + Uri.encode(context.getPackageName()) + "&event=" + event);
        }

        public void trackRequest(Context context) {
            track(context, "request");
        }

        public void trackImpression(Context context) {
            track(context, "impression");
        }

        public void trackClose(Context context) {
            track(context, "close");
        }

        public void trackDisplay(Context context) {
            track(context, "display");
        }

        public void trackComplete(Context context) {
            track(context, "complete");
        }

        public void trackVisibility(Context context, boolean visible) {
            // The event text is appended unencoded, which lets it carry its own extra parameter,
            // here visible=true or visible=false.
            track(context, "visibility&visible=" + visible);
        }

        public void trackClick(Context context, AdInfo info) {
            // info.fixedId is encoded and sent as the url parameter of the click event.
            track(context, "click&url=" + Uri.encode(info.fixedId));
        }

        public void trackError(Context context, String error) {
            track(context, "error&msg=" + Uri.encode(error));
        }
    }
}
