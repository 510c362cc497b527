/*
 * load fetches through HttpClient.open and readAll, so images follow the same server redirect as
 * every other request. The decoded Bitmap is posted to a Handler bound to the main looper.
 */
package com.syrizo.ads.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

/**
 * Downloads and decodes an image on a background thread and hands the Bitmap over on the main
 * thread. A failed download or decode is logged and nothing is delivered.
 */
public class ImageLoader {

    public interface ImageLoadListener {
        void onLoaded(Bitmap bmp);
    }

    /**
     * Bound to the main looper at construction, so load may be called from any thread while
     * listener always runs on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ImageLoader getInstance(Context context) {
        // The context is unused, and each call returns a new loader with its own Handler.
        return new ImageLoader();
    }

    public void load(final String url, final ImageLoadListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = HttpClient.open(url);
                    byte[] data = HttpClient.readAll(conn.getInputStream());
                    conn.disconnect();
                    final Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    // On a failed download or decode the listener is never called, so a caller
                    // waiting for the image gets no signal.
                    if (bmp == null) {
                        Logger.warn("ImageLoader cannot decode " + url);
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(bmp);
                        }
                    });
                } catch (Exception e) {
                    Logger.warn("ImageLoader " + url + " " + e);
                }
            }
        }.start();
    }
}
