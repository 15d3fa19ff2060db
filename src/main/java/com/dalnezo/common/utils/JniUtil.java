/*
 * Forwards a message string to a named object and method in the Unity scene through
 * UnitySendMessage.
 */
package com.dalnezo.common.utils;

import com.unity3d.player.UnityPlayer;

public final class JniUtil {

    private JniUtil() {
    }

    public static void javaCallUnity(String obj, String method, String msg) {
        UnityPlayer.UnitySendMessage(obj, method, msg);
    }
}
