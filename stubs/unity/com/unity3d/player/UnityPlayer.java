// Stand-in for Unity's UnityPlayer (the host engine, not rebuilt here): the two members that the
// bridge uses. A Unity game supplies the real class; this one only logs each message.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs in this stub, unlike Unity, whose method calls methodName on the GameObject named
     * objectName and passes arg.
     */
    public static void UnitySendMessage(String objectName, String methodName, String arg) {
        Log.i("Unity", objectName + "." + methodName + "(" + arg + ")");
    }
}
