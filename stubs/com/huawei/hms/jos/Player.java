/*
 * Stand-in for the channel's game service player record, which can't be had here: the signed-in
 * player as PlayerService computes it.
 */
package com.huawei.hms.jos;

import android.net.Uri;

public final class Player {

    public final String playerId;
    public final String openId;
    public final String displayName;
    public final String signTs;
    public final String playerSign;
    public final String openIdSign;
    public final Uri imageUri;
    public final int level;

    Player(String playerId, String openId, String displayName, String signTs, String playerSign,
           String openIdSign, Uri imageUri, int level) {
        this.playerId = playerId;
        this.openId = openId;
        this.displayName = displayName;
        this.signTs = signTs;
        this.playerSign = playerSign;
        this.openIdSign = openIdSign;
        this.imageUri = imageUri;
        this.level = level;
    }
}
