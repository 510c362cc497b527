/*
 * Lazily creates a single Handler bound to the main looper, using double-checked locking on a
 * volatile field, so runnables posted from any thread run on the main thread.
 */
package com.cj5260.unitysdk;

import android.os.Handler;
import android.os.Looper;

public class MainHandler extends Handler {

    private static volatile MainHandler instance = null;

    public static MainHandler getInstance() {
        if(instance == null){
            synchronized (MainHandler.class) {
                if(instance == null)
                    instance = new MainHandler();
            }
        }

        return instance;
    }

    private MainHandler() {
        super(Looper.getMainLooper());
    }
}
