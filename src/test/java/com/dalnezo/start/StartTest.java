/*
 * Checks the splash timing against the shared StartApp helpers. The splash shows R.drawable.splash
 * and starts nothing within 2.4 s of virtual time. After launch advances a further 2.5 s, the
 * splash is finishing and the game activity shows the loading overlay.
 */
package com.dalnezo.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalnezo.activity.splash.SplashLogoActivity;
import com.dalnezo.unitybridge.UnityPlayerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashShowsTheImageThenOpensTheGameWithTheLoadingOverlay() {
        SplashLogoActivity splash = Robolectric.buildActivity(SplashLogoActivity.class).setup().get();
        assertEquals(R.drawable.splash, StartApp.splashImage(splash));
        // 2400 ms bounds the start from below: nothing may be started yet. The extra 2500 ms
        // inside launch then brings the total to 4.9 s, by which point the game activity must have
        // been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertEquals(null, shadowOf(splash).peekNextStartedActivity());

        UnityPlayerActivity game = StartApp.launch(splash);
        assertTrue(splash.isFinishing());
        assertNotNull(StartApp.overlay(game));
    }
}
