/*
 * Stand-in for the Unity engine, which can't run here: a plain view where the game would draw, and
 * UnitySendMessage, which records and logs each message so that a run can read what reached the
 * game.
 */
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Every message sent to the game, as "object.method(message)", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(20, 60, 30));
    }

    /**
     * No game runs here, so nothing is delivered; the Unity engine would call the named method on
     * the named object.
     */
    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + "(" + msg + ")";
        synchronized (messages) {
            messages.add(line);
        }
        Log.i("UnityPlayer", "UnitySendMessage " + line);
    }
}
