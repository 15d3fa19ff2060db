/*
 * Checks that AdManager takes its switches from the ad config the backend serves, and that a
 * failed load puts back the default values. The served values are set before any test runs and all
 * differ from the defaults, so each assert shows which source a value came from.
 */
package com.dalnezo.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.meltaro.C7SDK;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
        backend.setAdSwitch("insertStrategy", 4);
        backend.setAdSwitch("insertFrequency", 2);
        backend.setAdSwitch("enableCheckPlayerLoginSign", false);
        backend.setAdSwitch("nativeBannerRefreshTime", 45);
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    static void awaitServed() throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 s), for the served insertStrategy of 4. On
        // timeout it returns quietly and leaves the asserts to fail.
        for (int i = 0; i < 200 && AdManager.getInstance().getInsertStrategy() != 4; i++) {
            Thread.sleep(25);
        }
    }

    @Test
    public void initLoadsTheServedSwitches() throws Exception {
        awaitServed();
        AdManager switches = AdManager.getInstance();
        assertEquals(4, switches.getInsertStrategy());
        // The served insertFrequency of 2 shows up as the interstitial entry of
        // C7SDK.getAdFrequency.
        assertEquals(2, C7SDK.getAdFrequency().getInt("interstitial"));
        assertFalse(switches.enableCheckPlayerLoginSign());
        assertEquals(45, switches.getNativeBannerRefreshTime());
        // nativeBannerStatus is not set on the backend; 1 is the value this test expects.
        assertEquals(1, switches.getNativeBannerStatus());
    }

    @Test
    public void backendDownLeavesTheDefaults() throws Exception {
        // Waits for the served values first, so the defaults read later can only come from the
        // failed load resetting them.
        awaitServed();
        BackendServer stopped = TestBackend.startOwn();
        stopped.stop();
        AdManager switches = AdManager.getInstance();
        try {
            switches.load();
            // A request sent after the load's: once it has failed, the load's has gone out too
            final BlockingQueue<String> failed = new LinkedBlockingQueue<>();
            HttpUtils.sendGet("https://oss.publisher-a.example/config/ad_switch.json", new HttpCallback() {
                public void onError(String errorMsg) {
                    failed.add(errorMsg);
                }

                public void onSuccess(String data) {
                }
            });
            assertNotNull(failed.poll(10, TimeUnit.SECONDS));
        } finally {
            System.setProperty(HttpUtils.BACKEND_PROPERTY, backend.baseUrl());
        }
        // Defaults after the failed load: strategy 0, interstitial frequency 1, sign check on,
        // refresh time 30.
        assertEquals(0, switches.getInsertStrategy());
        assertEquals(1, C7SDK.getAdFrequency().getInt("interstitial"));
        assertTrue(switches.enableCheckPlayerLoginSign());
        assertEquals(30, switches.getNativeBannerRefreshTime());
    }
}
