/*
 * Covers the login chain the game activity runs at start: game service init, sign-in or the
 * sign-in page's result, current player, and the login server. Success ends in a single
 * AndroidCallback.OnLoginSuccess message and the loading overlay going away; failures show a toast
 * and the sign-in tip dialog, whose OK retries. Before and after each test, BridgeService's static
 * flags are cleared by reflection and the account and server behaviour are reset. GameService,
 * SignInService and PlayerService are told per test how to answer, and sent marks where this
 * test's UnityPlayer messages begin.
 */
package com.meltaro.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalnezo.backend.BackendServer;
import com.dalnezo.start.TestBackend;
import com.dalnezo.common.utils.MD5Util;
import com.dalnezo.sdk.channel.huawei.unionads.R;
import com.dalnezo.sdk.mgr.LoginAuthManager;
import com.dalnezo.unitybridge.UnityPlayerActivity;
import com.huawei.hms.jos.GameService;
import com.huawei.hms.jos.PlayerService;
import com.huawei.hms.jos.SignInService;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up: game service init, sign-in, current player, login server, sign-in tip dialog. */
@RunWith(RobolectricTestRunner.class)
public class StartupFlowTest {

    static BackendServer backend;
    /**
     * Message count at the last reset; newMessages returns only what came after it.
     */
    int sent;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestBackend.startOwn();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * BridgeService's login state is static: each test starts as a fresh process would, but without the 2 s wait,
     * and a login chain still running from an earlier test reaches no listener.
     */
    @Before
    @After
    public void reset() throws Exception {
        LoginAuthManager.getInstance().release();
        set("initPending", false);
        set("hmsInitialized", false);
        set("loggedIn", false);
        set("playerId", null);
        set("signInTipShowing", false);
        // Every test starts signed in as 1000000001 with logins accepted; tests sign out, use an
        // empty id or refuse logins to take other branches.
        SignInService.signIn("1000000001");
        backend.refuseLogins(false);
        // Read under the list's lock, as every access in this class is.
        synchronized (UnityPlayer.messages) {
            sent = UnityPlayer.messages.size();
        }
    }

    static void set(String name, Object value) throws Exception {
        // Passes null as the target, so only static fields can be set.
        Field field = BridgeService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    List<String> newMessages() {
        synchronized (UnityPlayer.messages) {
            // Copies the new part under the lock, so callers get a snapshot that later appends do
            // not change.
            return new ArrayList<>(UnityPlayer.messages.subList(sent, UnityPlayer.messages.size()));
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        // Up to 400 × 10 ms, about 4 s of real time, idling the main looper each round so work
        // posted back to the main thread runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static ActivityController<UnityPlayerActivity> launch() {
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    /** The loading overlay's text is on screen. */
    static boolean overlayShown(View view) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("加载中")) {
            return view.isShown();
        }
        // The condition re-checks instanceof each round, so for a non-group the loop ends at once.
        // A hidden match returns false and the search goes on with later siblings.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (overlayShown(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    static boolean overlayShown(Activity activity) {
        return overlayShown(activity.getWindow().getDecorView());
    }

    /** Waits for OnLoginSuccess and returns its JSON, checked against the login server's answer. */
    JSONObject awaitLogin(Activity game, String playerId) throws Exception {
        // Waits for both signs of success, a new message and the overlay gone, before reading the
        // message.
        await(() -> !newMessages().isEmpty() && !overlayShown(game));
        String message = newMessages().get(0);
        assertTrue(message, message.startsWith("AndroidCallback.OnLoginSuccess("));
        // 31 is the length of the "AndroidCallback.OnLoginSuccess(" prefix; the trailing ")" is
        // dropped as well, leaving the JSON.
        JSONObject json = new JSONObject(message.substring(31, message.length() - 1));
        assertEquals("com.dalnezo.start", json.getString("pkgName"));
        // For player 1000000001, userId is the MD5 of "com.dalnezo.start|1000000001" and appKey is
        // the MD5 of the package name alone.
        assertEquals(MD5Util.getMD5String("com.dalnezo.start"), json.getString("appKey"));
        assertEquals(LoginAuthManager.getInstance().getUid(), json.getString("uid"));
        assertEquals(MD5Util.getMD5String("com.dalnezo.start|" + playerId), json.getString("userId"));
        assertTrue(json.getString("avatar").endsWith("/" + playerId));
        // Exactly one message: the login was answered once, not repeated by a retry or a second
        // chain.
        assertEquals(1, newMessages().size());
        return json;
    }

    static AlertDialog awaitTipDialog(AlertDialog previous) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startupInitsSignsInAndTheGameGetsTheLogin() throws Exception {
        Thread.sleep(2100); // the 2 s timers of earlier launches have run out
        set("initPending", true);
        int inits = GameService.initCount();
        UnityPlayerActivity game = launch().get();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlayShown(game));
        assertTrue(newMessages().isEmpty());
        assertEquals(inits, GameService.initCount());
        awaitLogin(game, "1000000001");
        assertEquals(inits + 1, GameService.initCount());
    }

    @Test
    public void withNoAccountTheSignInPageIsStartedAndItsResultLogsIn() throws Exception {
        // Signed out, the activity starts the sign-in page for result with request code 3000.
        // Feeding back RESULT_OK for player 2000000002 logs in as that player.
        SignInService.signOut();
        UnityPlayerActivity game = launch().get();
        ShadowActivity shadow = shadowOf(game);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadow.getNextStartedActivityForResult();
        assertEquals(3000, page.requestCode);
        assertEquals(SignInService.ACTION_SIGN_IN, page.intent.getAction());
        assertTrue(newMessages().isEmpty());
        shadow.receiveResult(page.intent, Activity.RESULT_OK, SignInService.signInPageResult("2000000002"));
        awaitLogin(game, "2000000002");
    }

    @Test
    public void refusedLoginShowsToastAndTipDialogWhoseOkRetries() throws Exception {
        // With logins refused, the chain stops at the server: a toast, the tip dialog with its
        // message and non-blank OK and Cancel, the overlay kept, and nothing sent to the game.
        // Once logins are accepted again, OK closes the dialog and retries through to login.
        backend.refuseLogins(true);
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        UnityPlayerActivity game = launch().get();
        AlertDialog tip = awaitTipDialog(before);
        assertEquals("登录验证失败, 服务器异常, 请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(game.getString(R.string.signin_tip_message), ((TextView) tip.findViewById(R.id.dialog_msg)).getText().toString());
        Button ok = tip.findViewById(R.id.dialog_ok);
        assertFalse(ok.getText().toString().trim().isEmpty());
        assertFalse(((Button) tip.findViewById(R.id.dialog_cancel)).getText().toString().trim().isEmpty());
        assertTrue(overlayShown(game));
        assertTrue(newMessages().isEmpty());

        backend.refuseLogins(false);
        ok.performClick();
        assertFalse(tip.isShowing());
        awaitLogin(game, "1000000001");
    }

    @Test
    public void initFailing7002EntersTheGameWithoutLogin() throws Exception {
        // Init error 7002 drops the overlay but neither logs in nor opens the sign-in page; the
        // extra 100 ms and idle give any late step a chance to show up.
        GameService.failNextInit(7002);
        UnityPlayerActivity game = launch().get();
        await(() -> !overlayShown(game));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(newMessages().isEmpty());
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
    }

    @Test
    public void quitFinishesTheGameActivity() {
        UnityPlayerActivity game = launch().get();
        game.quit();
        assertTrue(game.isFinishing());
    }

    @Test
    public void currentPlayerCodes7400And7018RunInitAgain() throws Exception {
        // Each code from the current-player step triggers one more init, so each launch adds two
        // inits before login succeeds. reset at the top clears the previous round's state.
        for (int code : new int[] {7400, 7018}) {
            reset();
            PlayerService.failNextCurrentPlayer(code);
            int inits = GameService.initCount();
            UnityPlayerActivity game = launch().get();
            awaitLogin(game, "1000000001");
            assertEquals(inits + 2, GameService.initCount());
        }
    }

    /** Another current-player failure, a player without id and a cancelled sign-in page each ask to retry or quit. */
    @Test
    public void failedSignInStepsShowTheTipDialog() throws Exception {
        // Kept to check at the end that none of the three failures showed a toast with different
        // text.
        String toast = ShadowToast.getTextOfLatestToast();
        PlayerService.failNextCurrentPlayer(7006);
        // Each failure must produce a new dialog, not the previous one, while the overlay still
        // shows.
        AlertDialog tip = awaitTipDialog((AlertDialog) ShadowDialog.getLatestDialog(), launch());

        reset();
        // An empty id stands for a signed-in player without an id.
        SignInService.signIn("");
        tip = awaitTipDialog(tip, launch());

        reset();
        SignInService.signOut();
        ActivityController<UnityPlayerActivity> controller = launch();
        ShadowActivity shadow = shadowOf(controller.get());
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        awaitTipDialog(tip, controller);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Requires a dialog other than previous and the loading overlay still on the given activity.
     */
    static AlertDialog awaitTipDialog(AlertDialog previous, ActivityController<UnityPlayerActivity> game) throws Exception {
        AlertDialog tip = awaitTipDialog(previous);
        assertNotSame(previous, tip);
        assertTrue(overlayShown(game.get()));
        return tip;
    }

    @Test
    public void homeKeyRunsInitAgainOnResumeWithoutNewLoginUntilDestroyed() throws Exception {
        ActivityController<UnityPlayerActivity> controller = launch();
        awaitLogin(controller.get(), "1000000001");
        int inits = GameService.initCount();
        // The home-key broadcast is built here but sent only after the recent-apps case has shown
        // that other reasons trigger nothing.
        Intent home = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        controller.get().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the recentapps broadcast, pause and resume run no init.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(inits, GameService.initCount());

        controller.get().sendBroadcast(home);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        // After the homekey broadcast, resume runs init once more, yet no second login message
        // reaches the game.
        await(() -> GameService.initCount() == inits + 1);
        assertEquals(1, newMessages().size());

        // After destroy, no receiver for ACTION_CLOSE_SYSTEM_DIALOGS may remain registered on the
        // application.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(controller.get().getApplication()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.intentFilter.hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }
}
