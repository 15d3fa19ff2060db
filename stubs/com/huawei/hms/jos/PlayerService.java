/*
 * Stand-in for the channel's game service current-player call, which can't run here. It answers
 * the signed-in account's player, signed now with the backend stand-in's rule (PlayerSign); with
 * no account signed in it fails with ERROR_NOT_SIGNED_IN. A test's own call can make the next
 * call fail with a given code.
 */
package com.huawei.hms.jos;

import android.app.Activity;
import android.net.Uri;

import com.dalnezo.backend.PlayerSign;
import com.dalnezo.common.utils.MD5Util;

public final class PlayerService {

    public static final int ERROR_NOT_SIGNED_IN = 7400;

    private static int nextFailure;

    private PlayerService() {
    }

    /** The next getCurrentPlayer fails with this code (0: it answers). */
    public static void failNextCurrentPlayer(int code) {
        nextFailure = code;
    }

    public static void getCurrentPlayer(Activity activity, final ResultListener<Player> listener) {
        final int failure = nextFailure;
        nextFailure = 0;
        final String playerId = SignInService.signedInPlayerId();
        final String packageName = activity.getPackageName();
        GameService.post(new Runnable() {
            @Override
            public void run() {
                if (failure != 0) {
                    listener.onFailure(failure, "get current player failed");
                } else if (playerId == null) {
                    listener.onFailure(ERROR_NOT_SIGNED_IN, "not signed in");
                } else {
                    listener.onSuccess(sign(playerId, packageName));
                }
            }
        });
    }

    /**
     * The display name and avatar are made from the id and the level is always 1, where the real
     * service gives the account's own.
     */
    private static Player sign(String playerId, String packageName) {
        // The open id is the player's id within this one app.
        String openId = MD5Util.getMD5String(packageName + "|" + playerId);
        String signTs = String.valueOf(System.currentTimeMillis());
        return new Player(playerId, openId, "Player " + playerId, signTs, PlayerSign.sign(playerId, signTs),
                PlayerSign.sign(openId, signTs), Uri.parse("content://com.huawei.hms.jos/avatar/" + playerId), 1);
    }
}
