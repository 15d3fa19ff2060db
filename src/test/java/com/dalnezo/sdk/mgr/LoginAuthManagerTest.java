/*
 * Runs LoginAuthManager.login against a backend started once for the class. It checks the JSON
 * handed to onLoginSuccess, the uid and token kept afterwards, and the paths that end in
 * onLoginFail. A separate test checks HttpUtils on its own: answers by path, errors for unknown
 * files, and parsing of bad or coded responses.
 */
package com.dalnezo.sdk.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.backend.PlayerSign;
import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.MD5Util;
import com.dalnezo.common.utils.SettingSp;
import com.dalnezo.player.PlayerInfo;
import com.dalnezo.sdk.api.BaseResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginAuthManagerTest {

    static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Builds a player whose openId is open- plus the id, whose sign is made with PlayerSign for
     * the same id and signTs, and whose high-res image URI depends on the id, so each result can
     * be traced to its player.
     */
    static PlayerInfo player(String id) {
        PlayerInfo player = new PlayerInfo();
        player.setPlayerId(id);
        player.setOpenId("open-" + id);
        player.setSignTs("1700000000");
        player.setPlayerSign(PlayerSign.sign(id, "1700000000"));
        player.setHiResImageUri(Uri.parse("https://img.example/" + id + ".png"));
        return player;
    }

    /** Runs the login chain: onLoginSuccess's JSON, or null for onLoginFail. */
    static JSONObject login(PlayerInfo player) throws Exception {
        final BlockingQueue<Object> result = new LinkedBlockingQueue<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LoginAuthManager.getInstance().login(activity, player, new LoginAuthManager.OnLoginListener() {
            public void onLoginSuccess(JSONObject json) {
                result.add(json);
            }

            public void onLoginFail() {
                result.add("fail");
            }
        });
        Object answer = result.poll(10, TimeUnit.SECONDS);
        // Exactly one callback must arrive within 10 s on a fresh activity; a second one already
        // queued fails the test.
        assertTrue(answer != null && result.isEmpty());
        return answer instanceof JSONObject ? (JSONObject) answer : null;
    }

    @Test
    public void twoPlayersLogInWithTheirOwnUserInfo() throws Exception {
        // pkgName must equal this package name, and appKey its MD5 string.
        String pkg = "com.dalnezo.start";
        JSONObject first = login(player("a1"));
        String firstUid = LoginAuthManager.getInstance().getUid();
        JSONObject second = login(player("b2"));
        for (JSONObject result : new JSONObject[] {first, second}) {
            assertEquals(pkg, result.getString("pkgName"));
            assertEquals(MD5Util.getMD5String(pkg), result.getString("appKey"));
        }
        assertEquals("open-a1", first.getString("userId"));
        assertEquals("https://img.example/a1.png", first.getString("avatar"));
        assertEquals("open-b2", second.getString("userId"));
        // Each login sets a new uid on the manager, so each result's uid equals getUid right after
        // that login, and the two uids differ.
        assertEquals(firstUid, first.getString("uid"));
        assertEquals(LoginAuthManager.getInstance().getUid(), second.getString("uid"));
        assertNotEquals(first.getString("uid"), second.getString("uid"));
        assertFalse(LoginAuthManager.getInstance().getAppId().isEmpty());
    }

    @Test
    public void expiredTokenIsRefreshedAndLoginStillSucceeds() throws Exception {
        login(player("c3"));
        String token = SettingSp.getInstance().getStringValue("user_login_token");
        // The stored token is expired on the backend between the two logins; the second login must
        // still succeed and store a different token.
        backend.expireToken("c3");
        assertEquals("open-c3", login(player("c3")).getString("userId"));
        assertNotEquals(token, SettingSp.getInstance().getStringValue("user_login_token"));
    }

    @Test
    public void refusedBadSignAndStoppedBackendEndInLoginFail() throws Exception {
        backend.refuseLogins(true);
        try {
            assertNull(login(player("d4")));
        } finally {
            // Refusal is switched off in finally so later tests can log in.
            backend.refuseLogins(false);
        }
        PlayerInfo tampered = player("e5");
        // The sign was made for the original signTs, so changing it breaks the signature check and
        // the login fails.
        tampered.setSignTs("1700000001");
        assertNull(login(tampered));

        // Starting and stopping a second backend leaves no server to answer; the finally points
        // HttpUtils back at the class backend.
        BackendServer stopped = TestBackend.startOwn();
        stopped.stop();
        try {
            assertNull(login(player("a1")));
        } finally {
            System.setProperty(HttpUtils.BACKEND_PROPERTY, backend.baseUrl());
        }
    }

    @Test
    public void httpKeepsThePathAndSortsOutBadAnswers() throws Exception {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        HttpCallback callback = new HttpCallback() {
            public void onError(String errorMsg) {
                answers.add("error");
            }

            public void onSuccess(String data) {
                answers.add(data);
            }
        };
        // Another host with a query string must still get the protocol config body back, and an
        // unknown file must end in onError.
        HttpUtils.sendGet("https://elsewhere.example/config/protocol_config.json?v=1", callback);
        assertTrue(answers.poll(10, TimeUnit.SECONDS).contains("\"protocols\""));
        HttpUtils.sendGet("https://oss.publisher-a.example/config/none.json", callback);
        assertEquals("error", answers.poll(10, TimeUnit.SECONDS));

        // A non-JSON body parses to null, and null is not valid. A parsed response is valid with
        // code 10007 but not with 10008.
        assertNull(HttpUtils.createAPIResult("<html>busy</html>"));
        assertFalse(HttpUtils.isValidBaseResponse(null));
        BaseResponse response = HttpUtils.createAPIResult("{\"code\":10007}");
        assertTrue(HttpUtils.isValidBaseResponse(response));
        response.setCode(10008);
        assertFalse(HttpUtils.isValidBaseResponse(response));
    }
}
