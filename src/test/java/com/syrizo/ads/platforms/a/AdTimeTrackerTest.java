package com.syrizo.ads.platforms.a;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrizo.ads.SdkFixture;
import com.syrizo.ads.config.AdStrategyManager.AdInfo;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** The tracker's package is instrumented, so that its clock is the looper's. */
@Config(instrumentedPackages = "com.syrizo.ads.platforms.a")
public class AdTimeTrackerTest extends SdkFixture {

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due; with the package
     * instrumented, this is the clock the tracker reads.
     */
    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void loadTimesOutAfterTwoMinutesAndTheCacheAfterTheDiscardGap() throws Exception {
        AdTimeTracker tracker = new AdTimeTracker();
        tracker.bind(new AdExecutor() {
        }, new AdInfo(new JSONObject("{\"name\":\"syrizo\",\"type\":\"cp\",\"priority\":1}"), "app_reward"));
        tracker.load(activity, null, null);
        // At 119 s the load has not timed out, so the reason is empty. One more second reaches 120
        // s, the two-minute load limit.
        pass(Duration.ofSeconds(119));
        assertEquals("", tracker.getTimeoutReason());
        pass(Duration.ofSeconds(1));
        assertEquals("loading out time", tracker.getTimeoutReason());
        // After markCached the cache limit applies. 20 min 59 s later the ad is still in time and
        // at 21 min it is out, so the cache timeout falls 21 minutes after markCached, which is 23
        // minutes after load.
        tracker.markCached();
        pass(Duration.ofMinutes(20).plusSeconds(59));
        assertEquals("", tracker.getTimeoutReason());
        pass(Duration.ofSeconds(1));
        assertEquals("cache out time", tracker.getTimeoutReason());
    }
}
