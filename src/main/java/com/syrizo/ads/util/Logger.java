/*
 * Static wrapper over android.util.Log using the SyrizoAds tag, which the tests read back. The
 * enabled flag is process-wide; once enable is called, nothing here turns it off.
 */
package com.syrizo.ads.util;

import android.util.Log;

/**
 * The SDK's log, under one tag. Debug and info lines are written only after enable(); warnings
 * and errors always are.
 */
public class Logger {
    private static final String TAG = "SyrizoAds";
    private static boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * The tag argument becomes the message text; the log tag stays SyrizoAds.
     */
    public static void error(String tag, Throwable e) {
        Log.e(TAG, tag, e);
    }
}
