/*
 * Checks that ProtocolConfigManager serves the agreement URL, privacy URL and support email that
 * the test's own BackendServer holds for the cp name "CQ". It also checks that once the stored cp
 * name is switched to "YM", which has no entry on the server, the manager falls back to built-in
 * values. The server is started before the test and stopped after it.
 */
package com.dalnezo.sdk.mgr;

import static org.junit.Assert.assertEquals;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.common.utils.SettingSp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolConfigManagerTest {

    static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
        // Only "CQ" gets an entry; the second half of the test depends on "YM" having none.
        backend.putProtocol("CQ", "https://cq.example/terms.html", "https://cq.example/privacy.html", "help@cq.example");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void servedValuesForTheCpWithAnEntryDefaultsForOneWithout() throws Exception {
        ProtocolConfigManager config = ProtocolConfigManager.getInstance();
        // The served values arrive asynchronously, so this polls up to 200 × 25 ms, about 5 s,
        // until the served agreement URL shows up. A timeout is not an error here; it surfaces as
        // a failed assertion below.
        for (int i = 0; i < 200 && !config.getAgreementUrl().startsWith("https://cq."); i++) {
            Thread.sleep(25);
        }
        assertEquals("https://cq.example/terms.html", config.getAgreementUrl());
        assertEquals("https://cq.example/privacy.html", config.getPrivacyUrl());
        assertEquals("help@cq.example", config.getSupportEmail());

        // The getters are read right after the setting changes, with no wait, so the manager is
        // expected to look up the cp name on every read.
        SettingSp.getInstance().setStringValue("game_cp_name", "YM");
        assertEquals("http://www.publisher-b.example/legal/UserAgreement.html", config.getAgreementUrl());
        assertEquals("http://www.publisher-b.example/legal/PrivacyPolicy.html", config.getPrivacyUrl());
        assertEquals("support@publisher-b.example", config.getSupportEmail());
    }
}
