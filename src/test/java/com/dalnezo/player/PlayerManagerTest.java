/*
 * Sends player sign checks through PlayerManager to a backend started once for the class, using
 * PlayerSign.sign to make valid signatures. check() turns the listener's callback into a string
 * and waits up to 10 s, returning null if nothing arrives.
 */
package com.dalnezo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.backend.PlayerSign;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.sdk.api.BaseBizResponseListener;
import com.dalnezo.sdk.api.CheckPlayerSignResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {

    static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** "rtn:" and the rtnCode for onSuccess, "fail:" and the code for onFailure. */
    static String check(String playerId, String signTs, String playerSign) throws Exception {
        PlayerInfo player = new PlayerInfo();
        player.setPlayerId(playerId);
        player.setSignTs(signTs);
        player.setPlayerSign(playerSign);
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        PlayerManager.getInstance().checkPlayerSign(null, player, new BaseBizResponseListener<CheckPlayerSignResponse>() {
            public void onSuccess(CheckPlayerSignResponse response) {
                answers.add("rtn:" + response.getRtnCode());
            }

            public void onFailure(int errorCode, String errorMsg) {
                answers.add("fail:" + errorCode);
            }
        });
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void goodSignAnswersZeroAndATamperedOneAnotherCode() throws Exception {
        // The sign is computed for p1 with the same signTs, so it matches. Sending it with p2
        // still reaches onSuccess, but with a non-zero rtnCode.
        assertEquals("rtn:0", check("p1", "1700000000", PlayerSign.sign("p1", "1700000000")));
        String tampered = check("p2", "1700000000", PlayerSign.sign("p1", "1700000000"));
        assertTrue(tampered.startsWith("rtn:"));
        assertNotEquals("rtn:0", tampered);
    }

    @Test
    public void backendDownEndsInOnFailure() throws Exception {
        // Starting and then stopping a second backend leaves no server to answer, so the check
        // ends in onFailure with CODE_NO_ANSWER.
        BackendServer stopped = TestBackend.startOwn();
        stopped.stop();
        try {
            assertEquals("fail:" + PlayerManager.CODE_NO_ANSWER, check("p1", "1", PlayerSign.sign("p1", "1")));
        } finally {
            // Points HttpUtils back at the class backend so later tests reach a live server even
            // if the assert fails.
            System.setProperty(HttpUtils.BACKEND_PROPERTY, backend.baseUrl());
        }
    }
}
