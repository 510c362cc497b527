/*
 * Checks that reportClick, on an empty AdExecutor subclass bound to a syrizo banner in app_banner,
 * calls the listener's onAdClicked once and sends one click tracking request to the service.
 */
package com.syrizo.ads.platforms.a;

import static org.junit.Assert.assertEquals;

import com.syrizo.ads.SdkFixture;
import com.syrizo.ads.config.AdStrategyManager.AdInfo;

import org.json.JSONObject;
import org.junit.Test;

public class AdExecutorTest extends SdkFixture {

    @Test
    public void aClickIsTrackedAndReachesTheListener() throws Exception {
        final int[] clicks = {0};
        AdExecutor executor = new AdExecutor() {
        };
        executor.setAdInfo(new AdInfo(new JSONObject("{\"name\":\"syrizo\",\"type\":\"banner\",\"priority\":1}"), "app_banner"));
        executor.initialize(activity, null, new AdListener() {
            @Override
            public void onAdClicked() {
                clicks[0]++;
            }
        });
        executor.reportClick("https://click.offers.example/track?offer=banner1");
        assertEquals(1, clicks[0]);
        // The click count is checked at once, but the tracking request is awaited, because it can
        // reach the service after reportClick returns.
        assertEquals(1, awaitRequests(1, "/ad/track?platform=syrizo_banner", "event=click").size());
    }
}
