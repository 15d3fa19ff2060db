/*
 * Shows a Unity player as the whole screen. The player is created with this activity before the
 * inherited onCreate runs, so the field is already set while that runs, and it becomes the content
 * view afterwards.
 */
package com.dalnezo.unitybridge;

import android.os.Bundle;

import com.dalnezo.activity.YMBridgeActivity;
import com.unity3d.player.UnityPlayer;

/**
 * The game activity: shows the Unity player view; the game calls the bridge methods on it.
 */
public class UnityPlayerActivity extends YMBridgeActivity {

    protected UnityPlayer mUnityPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mUnityPlayer = new UnityPlayer(this);
        super.onCreate(savedInstanceState);
        setContentView(mUnityPlayer);
    }
}
