/*
 * Drives the app's start by hand under Robolectric and prints what it sees at each step. It builds
 * the splash activity, advances the main looper's clock until the splash starts its next activity,
 * and builds the game activity from that intent. It then waits until a message containing
 * OnLoginSuccess reaches UnityPlayer.messages. The helpers launch, splashImage and overlay are
 * package-visible so that StartTest reuses them.
 */
package com.dalnezo.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnezo.activity.splash.SplashLogoActivity;
import com.dalnezo.backend.BackendServer;
import com.dalnezo.unitybridge.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app under Robolectric, the Android host here, with the
 * backend stand-in up, from the launcher activity through the splash into the game, and prints
 * what happened. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Shared by the static setup and teardown; startOwn also points the backend system property at
     * this server for the rest of the class.
     */
    static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Launches the splash and lets the clock run 2.5 s; returns the game activity it started. */
    static UnityPlayerActivity launch(SplashLogoActivity splash) {
        // Advances the paused main looper's virtual clock, so the splash's delayed start runs
        // without 2.5 s of real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // getNextStartedActivity removes the intent from the shadow's queue, so one splash yields
        // it to only one call.
        Intent next = shadowOf(splash).getNextStartedActivity();
        // Building from the splash's own intent passes along whatever extras it set; setup takes
        // the activity through create, start and resume.
        return Robolectric.buildActivity(UnityPlayerActivity.class, next).setup().get();
    }

    /** The resource id of the splash activity's image. */
    static int splashImage(SplashLogoActivity splash) {
        // Treats the first child of the content frame as the splash image and reads which drawable
        // resource its background was created from.
        View image = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(image.getBackground()).getCreatedFromResId();
    }

    /** The loading overlay's text, or null once it is gone. */
    static String overlay(Activity activity) {
        return findOverlayText(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first TextView whose text starts with the loading prefix. A match
     * yields its text only while isShown (itself and every ancestor visible); a hidden match
     * yields null, so the loop in its parent goes on to later siblings.
     */
    private static String findOverlayText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("加载中")) {
            return view.isShown() ? ((TextView) view).getText().toString() : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = findOverlayText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        System.out.println("backend stand-in: " + backend.baseUrl());
        SplashLogoActivity splash = Robolectric.buildActivity(SplashLogoActivity.class).setup().get();
        System.out.println("in front: SplashLogoActivity, splash image shown: " + (splashImage(splash) == R.drawable.splash));
        UnityPlayerActivity game = launch(splash);
        System.out.println("after 2.5 s: splash finished=" + splash.isFinishing() + ", in front: "
                + game.getClass().getSimpleName() + ", loading overlay: " + overlay(game));
        // Up to 100 rounds of a 100 ms real sleep followed by a looper idle, about 10 s in all.
        // Each round gives both real time and main-looper idling, so work finishing elsewhere and
        // posting back to the main thread can run. The whole list's string form is searched for
        // the message.
        for (int i = 0; i < 100 && !String.valueOf(UnityPlayer.messages).contains("OnLoginSuccess"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("after start-up: in front: " + game.getClass().getSimpleName()
                + ", loading overlay: " + (overlay(game) == null ? "gone" : "shown"));
        // Holds the list's lock while iterating, as StartupFlowTest does whenever it reads the
        // same list.
        synchronized (UnityPlayer.messages) {
            for (String message : UnityPlayer.messages) {
                System.out.println("reached the game: " + message);
            }
        }
    }
}
