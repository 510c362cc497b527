/*
 * Static device and app lookups: the locale and SIM country, manifest meta-data, bundled assets,
 * and opening a URL in another app. Each lookup that can throw catches the exception, logs a
 * warning and returns a fallback (the locale country, null, or ""), so no exception reaches the
 * caller.
 */
package com.syrizo.ads.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceUtils {

    /**
     * The country of the default locale, e.g. "US".
     */
    public static String getSystemCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getCountryCode() {
        return getSystemCountry();
    }

    /**
     * The SIM's country in upper case, or the locale's when there is no SIM.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated like a SIM with no country, and both fall back to
        // the locale.
        String country = tm == null ? null : tm.getSimCountryIso();
        if (StringUtils.isEmpty(country)) {
            return getSystemCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language, so "us" becomes
        // "US".
        return country.toUpperCase(Locale.US);
    }

    /**
     * The application's meta-data value for key, or null when it has none.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // String.valueOf turns non-text meta-data, such as an integer or a boolean, into
                // its text.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (Exception e) {
            Logger.warn("getMetaData " + key + " " + e);
        }
        return null;
    }

    /**
     * The whole asset as text, or "" when it cannot be read.
     */
    public static String readAsset(Context context, String path) {
        try {
            return new String(HttpClient.readAll(context.getAssets().open(path)), "UTF-8");
        } catch (Exception e) {
            Logger.warn("readAsset " + path + " " + e);
            // A missing or unreadable asset and an empty one both give "", so callers cannot tell
            // them apart.
            return "";
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is required when context is not an Activity, as with an application
            // context. A failure to start, such as no app to handle the link, is caught and
            // logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.warn("openUrl " + url + " " + e);
        }
    }
}
