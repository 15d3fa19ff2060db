/*
 * Stand-in for the channel's game service sign-in, which can't run here. One account is signed in
 * on the device until a test's own call signs it out; the sign-in page's answer signs one in.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public final class SignInService {

    public static final String ACTION_SIGN_IN = "com.huawei.hms.jos.SIGN_IN";
    /** Silent sign-in with no account signed in on the device. */
    public static final int ERROR_SIGN_IN_REQUIRED = 2001;

    private static final String EXTRA_PLAYER_ID = "player_id";

    private static String signedInPlayerId = "1000000001";

    private SignInService() {
    }

    /** The account of this player id is signed in on the device. */
    public static void signIn(String playerId) {
        signedInPlayerId = playerId;
    }

    public static void signOut() {
        signedInPlayerId = null;
    }

    static String signedInPlayerId() {
        return signedInPlayerId;
    }

    /** Answers the signed-in account's player id, or ERROR_SIGN_IN_REQUIRED. */
    public static void silentSignIn(Activity activity, final ResultListener<String> listener) {
        final String playerId = signedInPlayerId;
        GameService.post(new Runnable() {
            @Override
            public void run() {
                if (playerId == null) {
                    listener.onFailure(ERROR_SIGN_IN_REQUIRED, "sign in required");
                } else {
                    listener.onSuccess(playerId);
                }
            }
        });
    }

    /** Opens the sign-in page; start it for a result. */
    public static Intent getSignInIntent(Activity activity) {
        return new Intent(ACTION_SIGN_IN).setPackage(activity.getPackageName());
    }

    /** What the sign-in page returns once the player has signed in with this account. */
    public static Intent signInPageResult(String playerId) {
        return new Intent().putExtra(EXTRA_PLAYER_ID, playerId);
    }

    /** Signs in the account in the page's answer and returns its player id; null when cancelled. */
    public static String parseSignInResult(Intent data) {
        String playerId = data == null ? null : data.getStringExtra(EXTRA_PLAYER_ID);
        if (TextUtils.isEmpty(playerId)) {
            return null;
        }
        signedInPlayerId = playerId;
        return playerId;
    }
}
