/*
 * Stand-in for the Unity engine's UnityPlayer (com.unity3d.player), which is not available here.
 * It is the player's view (a FrameLayout made with the activity), holds the current activity,
 * and logs each message sent to the engine with UnitySendMessage under the tag "Unity" as
 * "<target> <method> <message>".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * The player takes input focus back when its window regains focus.
     */
    public void windowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            requestFocus();
        }
    }

    public static void UnitySendMessage(String target, String method, String msg) {
        Log.i(TAG, target + " " + method + " " + msg);
    }
}
