/*
 * Drives Unity2Android from a script, the way a Unity game would, on a Robolectric activity whose
 * HTTP requests go to a local ad service. play reads the steps one by one. Each step goes either
 * to a built-in action or, by reflection, to a Unity2Android method, and then the looper is
 * advanced. run and print interleave real sleeps with looper time and report whatever is new. The
 * two counters and the remembered dialog persist between print calls, so each message, toast and
 * full-screen ad is printed once.
 */
package com.cj5260.unitysdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cj5260.unitysdk.Unity2Android;
import com.syrizo.ads.AdSdk;
import com.syrizo.ads.platforms.a.AdListener;
import com.syrizo.stub.AdServiceStub;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The example: plays the Unity game's part on a Robolectric activity, against the stand-in ad
 * service started with the data folder -Ddata. Each line of the file -Dcalls is one step:
 * "method argument" calls that Unity2Android method by name, as Unity's AndroidJavaObject.Call
 * does; "wait N" runs the main looper N more seconds; "close" presses the full-screen ad's close
 * button; "banner" shows app_banner in a container through AdSdk.show; "tap" taps that banner.
 * After each step the main looper runs (3 s of looper time) and the Unity messages and toasts
 * that came are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGame {
    /**
     * How many Unity log lines and toasts have already been printed; print moves these forward so
     * that only new ones appear.
     */
    private int messages = 0;
    private int toasts = 0;
    /**
     * The last dialog reported, so a dialog that stays open is printed once rather than on every
     * tick.
     */
    private Dialog shown;

    @Test
    public void play() throws Exception {
        AdServiceStub server = new AdServiceStub(new File(System.getProperty("data", "stubs/data")), 0);
        // HttpClient.open sends every request to this server's address while the property is set,
        // so it must be set before the SDK makes any request.
        System.setProperty("syrizo.server", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Unity2Android takes its activity from here; with null, initAD returns false, as
        // Unity2AndroidTest checks.
        UnityPlayer.currentActivity = activity;
        Unity2Android unity = new Unity2Android();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
            // The limit of 2 keeps spaces inside the argument: "endGame level1,true,42,900" gives
            // the method endGame and the argument "level1,true,42,900". A line with no space gets
            // "".
            String[] step = line.trim().split(" ", 2);
            String arg = step.length > 1 ? step[1] : "";
            // Blank lines and lines starting with # are skipped; the trim allows indented lines.
            if (step[0].isEmpty() || step[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (step[0].equals("wait")) {
                // A non-integer after wait throws and ends the run.
                run(Integer.parseInt(arg));
            } else if (step[0].equals("close")) {
                // Needs a dialog shown by an earlier step; with none, getLatestDialog gives null
                // and this line throws. Only the first Button found is pressed.
                close(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            } else if (step[0].equals("banner")) {
                AdSdk.show("app_banner", activity, container, new AdListener() {
                    @Override
                    public void onAdImpression() {
                        System.out.println("  banner shown, views in container: " + container.getChildCount());
                    }
                });
            } else if (step[0].equals("tap")) {
                // Needs a banner from an earlier banner step sitting as child 0 of container;
                // otherwise this throws.
                container.getChildAt(0).performClick();
                // A tap that started no activity prints "nothing".
                Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
                System.out.println("  opened " + (intent == null ? "nothing" : intent.getDataString()));
            } else {
                // Any other first word must name a public Unity2Android method that takes one
                // String; otherwise getMethod throws and the run stops.
                Object result = Unity2Android.class.getMethod(step[0], String.class).invoke(unity, arg);
                System.out.println("  returned " + result);
            }
            // Every step, wait included, is followed by 3 s of looper time, so "wait 5" gives 8 s
            // in all.
            run(3);
        }
        // Reached only when every step succeeded; an exception skips the stop.
        server.stop();
    }

    /** Runs the main looper for the given seconds of looper time, giving background work real time. */
    private void run(int seconds) throws InterruptedException {
        // Ten 100 ms ticks per second: run(3) makes 30 ticks, which is 3 s of looper time and
        // about 0.6 s of real sleep.
        for (int i = 0; i < seconds * 10; i++) {
            // The real sleep lets request and image threads finish and post to the main looper
            // before the next tick runs it.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            print();
        }
    }

    private void print() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        // Prints from the first unprinted log line onward.
        for (; messages < logs.size(); messages++) {
            System.out.println("  UnitySendMessage " + logs.get(messages).msg);
        }
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("  toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != shown) {
            shown = dialog;
            System.out.println("  full-screen ad shown over the activity");
        }
    }

    /**
     * Searches depth-first in child order and clicks the first Button; returns false when the tree
     * has none.
     */
    private static boolean close(android.view.View view) {
        if (view instanceof Button) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (close(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
