/*
 * Singleton that sends a player's id, sign timestamp and sign to the backend and reports the
 * result. checkPlayerSign builds the JSON body and posts it through HttpUtils. On the worker
 * thread it unwraps the code, msg and data envelope, URL-decodes data and has gson turn it into a
 * CheckPlayerSignResponse. Every failure, whether from the network, the envelope or the decoding,
 * goes to onFailure; onSuccess is reached only with an envelope code of 0.
 */
package com.dalnezo.player;

import android.app.Activity;

import com.dalnezo.common.utils.GsonUtils;
import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.sdk.api.BaseBizResponseListener;
import com.dalnezo.sdk.api.BaseResponse;
import com.dalnezo.sdk.api.CheckPlayerSignResponse;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Checks the game service's player sign against the backend.
 */
public final class PlayerManager {

    private static final String TAG = "C7SDK@PlayerManager";
    /** onFailure code of a request that got no envelope (network error or unreadable answer). */
    public static final int CODE_NO_ANSWER = -1;

    private static final PlayerManager instance = new PlayerManager();

    private PlayerManager() {
    }

    public static PlayerManager getInstance() {
        return instance;
    }

    /**
     * Asynchronous; the listener is called on the HTTP worker thread. onSuccess carries the
     * backend's rtnCode ("0" for a valid sign); onFailure gets the envelope's code and message.
     */
    public void checkPlayerSign(Activity activity, PlayerInfo playerInfo, final BaseBizResponseListener<CheckPlayerSignResponse> listener) {
        // A fixed endpoint; HttpUtils.resolve swaps its scheme and host when the backend system
        // property is set.
        String url = "https://payapi-sandbox.publisher-a.example/legend/hwApkGamerApi/v1/player/checkSign";
        JSONObject body = new JSONObject();
        // JSONObject.put with a null value removes the key instead of failing, so a player missing
        // one of these values is sent without that key.
        try {
            body.put("playerId", playerInfo.getPlayerId());
            body.put("signTs", playerInfo.getSignTs());
            body.put("playerSign", playerInfo.getPlayerSign());
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        HttpUtils.sendPost(url, body, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                listener.onFailure(CODE_NO_ANSWER, errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                BaseResponse response = HttpUtils.createAPIResult(data);
                // Any code but 0, the expired-token code included, fails here with the envelope's
                // own code; only a missing or unreadable envelope reports CODE_NO_ANSWER.
                if (response == null || response.getCode() != HttpUtils.CODE_OK) {
                    listener.onFailure(response == null ? CODE_NO_ANSWER : response.getCode(),
                            response == null ? "invalid answer" : response.getMsg());
                    return;
                }
                CheckPlayerSignResponse result;
                try {
                    // data arrives URL-encoded, so decoding turns each + into a space and %XX
                    // escapes into UTF-8 text before gson parses it. Malformed escapes or JSON end
                    // in onFailure.
                    result = GsonUtils.parseJsonToBean(URLDecoder.decode(response.getData(), "UTF-8"), CheckPlayerSignResponse.class);
                } catch (Exception e) {
                    listener.onFailure(CODE_NO_ANSWER, "invalid answer: " + e.getMessage());
                    return;
                }
                listener.onSuccess(result);
            }
        });
    }
}
