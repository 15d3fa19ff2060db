/*
 * Current player lookup result: a PlayerInfo on success, or an error code and message.
 */
package com.dalnezo.sdk.api;

import com.dalnezo.player.PlayerInfo;

public interface IGetCurrentPlayerListener {

    void onSuccess(PlayerInfo playerInfo);

    void onFailure(int errorCode, String errorMsg);
}
