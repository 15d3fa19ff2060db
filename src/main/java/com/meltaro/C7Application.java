/*
 * Initializes C7SDK once per process, after the framework's Application setup in super.onCreate.
 */
package com.meltaro;

import android.app.Application;

/**
 * The app's start: sets up the SDK once for the process.
 */
public class C7Application extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        C7SDK.init(this);
    }
}
