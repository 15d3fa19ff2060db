/*
 * Stand-in: the signing rule shared by the game service stand-in (which signs the current player)
 * and the backend stand-in (which checks the sign). The real channel signs with its own keys.
 */
package com.dalnezo.backend;

import com.dalnezo.common.utils.MD5Util;

public final class PlayerSign {

    private static final String KEY = "stand-in-game-service-key";

    private PlayerSign() {
    }

    public static String sign(String playerId, String signTs) {
        return MD5Util.getMD5String(playerId + "|" + signTs + "|" + KEY);
    }
}
