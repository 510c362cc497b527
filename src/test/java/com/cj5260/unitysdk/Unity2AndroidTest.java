/*
 * Calls each public Unity2Android method with the argument text a Unity game would pass. The
 * outcome is checked through what the fixture exposes: Unity messages, toasts, dialogs, SDK log
 * lines, and the requests the local ad service received. Tests that need offers call initAD()
 * first, and the no-offer tests point server.data at an empty data folder before that. run
 * advances time so background requests and retries can complete. Tests that count requests run
 * once more afterwards to make sure no late ones arrive.
 */
package com.cj5260.unitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syrizo.ads.AdSdk;
import com.syrizo.ads.SdkFixture;
import com.syrizo.ads.config.AdConfig;
import com.syrizo.ads.config.AdStrategyManager;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.ads.platforms.syrizo.a.SyrizoBannerView;
import com.syrizo.ads.util.PrefsHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's calls, each through Unity2Android as a Unity game makes it.
 */
public class Unity2AndroidTest extends SdkFixture {

    /**
     * Child 0 of the content view is the root FrameLayout set by SyrizoInterstitialExecutor.show.
     * Its child 1 is the close button, which is added after the ad view.
     */
    private static void pressClose(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick();
    }

    @Test
    public void showToastShowsTheText() {
        assertTrue(unity.showToast("Hello"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showMessageAnswersTheObject() {
        assertTrue(unity.showMessage("GameManager"));
        assertEquals(Arrays.asList("GameManager.OnMessage(showMessage)"), messages());
    }

    @Test
    public void showADBannerAndNativeAreNotSupported() {
        // Both unsupported calls still return true and show the same toast text; the count of 2
        // shows that each made exactly one toast.
        assertTrue(unity.showADBanner("GameManager"));
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast());
        assertTrue(unity.showADNative("GameManager"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void initADAppliesTheBundledConfigThenTheServers() throws Exception {
        synchronized (server.requests) { // the service answers no request until this block ends
            assertTrue(unity.initAD("test_key"));
            // Inside the block no server answer can have arrived yet, so the app id seen here
            // comes from the bundled config.
            assertEquals("syrizo", AdStrategyManager.getInstance().getAppId("syrizo"));
        }
        awaitServerConfig();
        // The config is fetched exactly once for the key.
        assertEquals(1, requests("/fib/gc?app_key=test_key").size());
        // Once the server config has arrived, its app id replaces the bundled one and AdConfig
        // holds its analytics id.
        assertEquals("syrizo_server", AdStrategyManager.getInstance().getAppId("syrizo"));
        assertEquals("5f1a2b3c4d5e6f7a8b9c0d1e", AdConfig.getInstance(activity).getUmengId());
    }

    @Test
    public void initADWithoutAnActivityFails() {
        UnityPlayer.currentActivity = null;
        // A fresh Unity2Android with no current activity cannot start the SDK.
        assertFalse(new Unity2Android().initAD("test_key"));
    }

    @Test
    public void testADWritesTheValueToTheLog() throws Exception {
        initAD();
        assertTrue(unity.testAD("ping-42"));
        boolean logged = false;
        // AdSdk.log writes through Logger.info, which writes only when logging is enabled, so this
        // check also depends on logging being enabled by the time testAD runs.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SyrizoAds")) {
            logged |= item.msg.equals("ping-42");
        }
        assertTrue(logged);
    }

    @Test
    public void preloadADReportsTheInterstitialAndRepeats() throws Exception {
        initAD();
        assertTrue(unity.preloadAD("GameManager"));
        run(2);
        assertEquals(Arrays.asList("GameManager.OnADpreloadInterstitialLoaded()"), messages());
        // One preload pass after 2 s. After 30 more seconds of looper time the repeat has run
        // once, which gives 2.
        assertEquals(1, ShadowLog.getLogsForTag("SyrizoAds").stream().filter(l -> l.msg.startsWith("preload b=")).count());
        run(30);
        assertEquals(2, ShadowLog.getLogsForTag("SyrizoAds").stream().filter(l -> l.msg.startsWith("preload b=")).count());
    }

    @Test
    public void showADWelcomeFinishesWhenTheAdIsClosed() throws Exception {
        initAD();
        assertTrue(unity.showADWelcome("GameManager"));
        run(3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No finish message arrives while the welcome ad is open; it comes only after the close
        // button is pressed.
        assertTrue(messages().isEmpty());
        pressClose(dialog);
        run(0.5);
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("GameManager.OnADWelcomeFinish()"), messages());
    }

    @Test
    public void showADWelcomeFinishesWhenNoAdCanBeHad() throws Exception {
        server.data = new File("stubs/data-empty");
        initAD();
        assertTrue(unity.showADWelcome("GameManager"));
        // With no offers no dialog is ever created, yet the failure event still finishes the
        // welcome.
        run(7);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList("GameManager.OnADWelcomeFinish()"), messages());
    }

    @Test
    public void showADRewardLoadsShowsAndCloses() throws Exception {
        initAD();
        assertTrue(unity.showADReward("GameManager"));
        run(3);
        // Loaded must come before Show; later messages are not checked by position.
        assertEquals(Arrays.asList("GameManager.OnADRewardLoaded()", "GameManager.OnADRewardShow()"), messages().subList(0, 2));
        pressClose(ShadowDialog.getLatestDialog());
        run(0.5);
        assertTrue(messages().contains("GameManager.OnADRewardClosed()"));
        // The full-screen executor tracks under the syrizo_cp platform, and request, impression
        // and close must each reach the service.
        for (String event : new String[]{"request", "impression", "close"}) {
            assertFalse(event, awaitRequests(1, "/ad/track?platform=syrizo_cp", "event=" + event).isEmpty());
        }
    }

    @Test
    public void showADRewardFailsAfterFiveRetriesWithNoOffers() throws Exception {
        server.data = new File("stubs/data-empty");
        initAD();
        assertTrue(unity.showADReward("GameManager"));
        // No message yet at 4 s: the failure comes only after the fifth retry, which falls between
        // 4 s and 7 s.
        run(4);
        assertTrue(messages().isEmpty());
        run(3);
        assertEquals(Arrays.asList("GameManager.OnADRewardFailedToLoad(time out retry count=5)"), messages());
        assertFalse(awaitRequests(1, "/ad/track?platform=syrizo_cp", "event=error").isEmpty());
    }

    @Test
    public void showADButtonShowsAndCloses() throws Exception {
        initAD();
        assertTrue(unity.showADButton("GameManager"));
        run(3);
        assertTrue(messages().contains("GameManager.OnADButtonShow()"));
        pressClose(ShadowDialog.getLatestDialog());
        run(0.5);
        assertTrue(messages().contains("GameManager.OnADButtonClosed()"));
    }

    @Test
    public void showADButtonFailsWithNoOffers() throws Exception {
        server.data = new File("stubs/data-empty");
        initAD();
        assertTrue(unity.showADButton("GameManager"));
        run(7);
        assertEquals(Arrays.asList("GameManager.OnADButtonFailedToLoad(time out retry count=5)"), messages());
    }

    @Test
    public void bannerShowsTheCreativeAndATapOpensTheTrackLink() throws Exception {
        initAD();
        FrameLayout container = new FrameLayout(activity);
        final int[] shown = {0};
        AdSdk.show("app_banner", activity, container, new AdListener() {
            @Override
            public void onAdImpression() {
                shown[0]++;
            }
        });
        run(3);
        // The impression callback fires exactly once.
        assertEquals(1, shown[0]);
        SyrizoBannerView banner = (SyrizoBannerView) container.getChildAt(0);
        ImageView image = (ImageView) banner.getChildAt(0);
        // The creative's image is as wide as the screen.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, image.getLayoutParams().width);
        assertTrue(image.getDrawable() != null);
        banner.performClick();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        String gaid = PrefsHelper.getInstance(activity).getString("gaid", "");
        // The click link is built with the stored gaid, so a gaid must already be stored by the
        // time of the click.
        assertFalse(gaid.isEmpty());
        // The started intent's data is the offer's click link, carrying that gaid and a default
        // pub_id.
        assertEquals("https://click.offers.example/track?offer=banner1&gaid=" + gaid + "&pub_id=default", intent.getDataString());
        // Exactly one impression request arrives under the syrizo_banner platform.
        assertEquals(1, awaitRequests(1, "/ad/track?platform=syrizo_banner", "event=impression").size());
    }

    @Test
    public void startGameSendsTheStartEvent() throws Exception {
        // startGame needs no initAD; it sends the level name plus _start with the value 1.
        assertTrue(unity.startGame("level1"));
        assertEquals(1, awaitRequests(1, "/ad/event?", "name=level1_start&value=1").size());
    }

    @Test
    public void endGameSendsEachPart() throws Exception {
        // The argument is name,success,seconds,score. "level1,true,42,900" sends the bare name,
        // _end=1, _success=1, _second=42 and _score=900, each once. They are matched by suffix
        // because their order is not fixed.
        assertTrue(unity.endGame("level1,true,42,900"));
        awaitRequests(5, "/ad/event?");
        for (String event : new String[]{"name=level1", "name=level1_end&value=1", "name=level1_success&value=1",
                "name=level1_second&value=42", "name=level1_score&value=900"}) {
            assertEquals(event, 1, requests("/ad/event?").stream().filter(r -> r.endsWith(event)).count());
        }
    }

    @Test
    public void endGameSkipsFalseZeroAndMissingParts() throws Exception {
        // "level2" alone sends only the bare name and _end. "level3,false,0,0" sends the same two,
        // because false and zeros are skipped, so 2 plus 2 gives 4.
        assertTrue(unity.endGame("level2"));
        assertTrue(unity.endGame("level3,false,0,0"));
        assertEquals(4, awaitRequests(4, "/ad/event?").size());
        // The extra second lets any late request arrive before the count is checked again.
        run(1);
        assertEquals(4, requests("/ad/event?").size());
        assertTrue(requests("_success").isEmpty());
        assertTrue(requests("_second").isEmpty());
        assertTrue(requests("_score").isEmpty());
    }

    @Test
    public void endGameStopsAtANonNumber() throws Exception {
        // Parsing stops at abc. By then level4, _end and _success have been sent, which gives 3,
        // and the call returns false.
        assertFalse(unity.endGame("level4,true,abc,900"));
        assertEquals(3, awaitRequests(3, "/ad/event?").size());
        run(1);
        assertEquals(3, requests("/ad/event?").size());
        assertEquals(1, requests("name=level4_success").size());
        assertTrue(requests("_score").isEmpty());
    }

    @Test
    public void actionSendsTheNamedValue() throws Exception {
        assertTrue(unity.action("jump,3"));
        // Exactly one request: the package, then name jump and value 3.
        assertEquals(Arrays.asList("/ad/event?package=com.syrizo.ads&name=jump&value=3"), awaitRequests(1, "/ad/event?"));
    }

    @Test
    public void actionWithoutANumberSendsNothing() throws Exception {
        // A missing number and a non-number both return false.
        assertFalse(unity.action("jump"));
        assertFalse(unity.action("jump,high"));
        // The wait comes before the check so that a late request would still be counted.
        run(1);
        assertTrue(requests("/ad/event?").isEmpty());
    }
}
