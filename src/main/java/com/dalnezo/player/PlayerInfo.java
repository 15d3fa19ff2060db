/*
 * Mutable bean holding one signed-in player's details. AdApiImpl.getCurrentPlayer fills every
 * field from the game service's player object. PlayerManager.checkPlayerSign then sends its
 * playerId, signTs and playerSign to the backend to have the sign checked. Each field has a plain
 * getter and setter. The strings start as null, level starts at 0, and hiResImageUri holds the
 * player's image address as an android.net.Uri rather than a string.
 */
package com.dalnezo.player;

import android.net.Uri;

/**
 * The signed-in player as the game service reports it.
 */
public class PlayerInfo {

    private String playerId;
    private String openId;
    private String displayName;
    private String signTs;
    private String playerSign;
    private String openIdSign;
    private Uri hiResImageUri;
    private int level;

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getSignTs() {
        return signTs;
    }

    public void setSignTs(String signTs) {
        this.signTs = signTs;
    }

    public String getPlayerSign() {
        return playerSign;
    }

    public void setPlayerSign(String playerSign) {
        this.playerSign = playerSign;
    }

    public String getOpenIdSign() {
        return openIdSign;
    }

    public void setOpenIdSign(String openIdSign) {
        this.openIdSign = openIdSign;
    }

    public Uri getHiResImageUri() {
        return hiResImageUri;
    }

    public void setHiResImageUri(Uri hiResImageUri) {
        this.hiResImageUri = hiResImageUri;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
