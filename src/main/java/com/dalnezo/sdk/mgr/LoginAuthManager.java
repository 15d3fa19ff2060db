/*
 * Runs a login sequence against a remote API and reports the outcome to an OnLoginListener. The
 * player's identity and signatures are posted first, and the returned token pair is stored in
 * SettingSp. User info is then fetched with the stored token as the Authorization header. If that
 * request answers code 10007, the stored refresh token is exchanged for a new pair and user info
 * is fetched again. The singleton holds the activity and listener set by login until release
 * clears them, and every asynchronous callback reads those fields rather than captured copies.
 */
package com.dalnezo.sdk.mgr;

import android.app.Activity;
import android.text.TextUtils;

import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.MD5Util;
import com.dalnezo.common.utils.SDKUtils;
import com.dalnezo.common.utils.SettingSp;
import com.dalnezo.player.PlayerInfo;
import com.dalnezo.sdk.api.BaseResponse;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginAuthManager {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed instance.
     */
    private static volatile LoginAuthManager instance = null;

    /**
     * Read only to look up the package name, both for the login body and for the success result;
     * set by login and cleared by release.
     */
    private Activity activity;

    /**
     * Receives the final outcome; each notification is skipped while it is null, for example after
     * release.
     */
    private OnLoginListener listener;

    private LoginAuthManager() {
    }

    public static LoginAuthManager getInstance() {
        if (LoginAuthManager.instance == null) {
            synchronized (LoginAuthManager.class) {
                if (LoginAuthManager.instance == null) {
                    LoginAuthManager.instance = new LoginAuthManager();
                }
            }
        }
        return LoginAuthManager.instance;
    }

    /**
     * Stores activity and listener before sending because the callbacks read these fields later; a
     * second login before the first finishes replaces the listener, so both outcomes reach the
     * newer one.
     */
    public void login(Activity activity, PlayerInfo playerInfo, OnLoginListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.requestLogin(playerInfo);
    }

    private void requestLogin(PlayerInfo playerInfo) {
        String url = "https://payapi-sandbox.publisher-a.example/legend/hwApkGamerApi/v1/auth/login";
        JSONObject body = this.buildLoginBody(playerInfo);
        // 执网络请求
        HttpUtils.sendPost(url, body, new HttpCallback() {

            @Override
            public void onError(String errorMsg) {
                LogUtil.e("C7SDK@LoginAuthManager", "errorMsg->" + errorMsg);
                LoginAuthManager.this.notifyLoginFail();
            }

            @Override
            public void onSuccess(String data) {
                BaseResponse response = HttpUtils.createAPIResult(data);
                if (!HttpUtils.isValidBaseResponse(response)) {
                    LoginAuthManager.this.notifyLoginFail();
                    return;
                }
                LoginAuthManager.this.handleLoginResult(response.getData());
            }
        });
    }

    /**
     * A JSONException is only logged, so a partly filled body is still returned and sent; a null
     * hi-res URI becomes "" and imageUri is always sent empty.
     */
    private JSONObject buildLoginBody(PlayerInfo playerInfo) {
        JSONObject body = new JSONObject();
        try {
            String pkgName = SDKUtils.getPackageName(this.activity);

            body.put("pkgName", pkgName);
            body.put("playerId", playerInfo.getPlayerId());
            body.put("openId", playerInfo.getOpenId());
            body.put("displayName", playerInfo.getDisplayName());
            body.put("signTs", playerInfo.getSignTs());
            body.put("playerSign", playerInfo.getPlayerSign());
            body.put("openIdSign", playerInfo.getOpenIdSign());
            body.put("hiResImageUri", playerInfo.getHiResImageUri() == null ? "" : playerInfo.getHiResImageUri().toString());
            body.put("imageUri", "");
            body.put("level", playerInfo.getLevel());
        } catch (JSONException e) {
            LogUtil.e("C7SDK@LoginAuthManager", e.getMessage());
        }
        return body;
    }

    /**
     * Handles both the login response and the refresh response. It succeeds only when errcode is 0
     * and both tokens are non-empty; a missing errcode reads as -1. Every other case, including a
     * parse exception or a null parse result, falls through to notifyLoginFail at the end.
     */
    private void handleLoginResult(String data) {
        try {
            JSONObject jsonResult = this.parseJsonResponse(data);
            if (jsonResult != null) {
                // 登录的结果
                int code = jsonResult.optInt("errcode", -1);
                // 登录成功
                if (code == 0) {
                    // 获取相关参数
                    String token = jsonResult.optString("token");
                    String refreshToken = jsonResult.optString("refreshToken");
                    if (TextUtils.isEmpty(token) || TextUtils.isEmpty(refreshToken)) {
                        this.notifyLoginFail();
                        return;
                    }
                    // 保存token，refreshToken
                    this.saveTokens(token, refreshToken);

                    // 请求用户信息，用户的服务器信息
                    this.fetchUserInfo();
                    return;
                }
            }
        } catch (Exception e) {
            LogUtil.e("C7SDK@LoginAuthManager", e.getMessage());
        }
        this.notifyLoginFail();
    }

    private void saveTokens(String token, String refreshToken) {
        SettingSp.getInstance().setStringValue("user_login_token", token);
        SettingSp.getInstance().setStringValue("user_login_refresh_token", refreshToken);
    }

    private String getSavedToken() {
        return SettingSp.getInstance().getStringValue("user_login_token");
    }

    private String getSavedRefreshToken() {
        return SettingSp.getInstance().getStringValue("user_login_refresh_token");
    }

    /**
     * Fails at once when no token is stored; otherwise GETs user info with the raw token as the
     * Authorization header.
     */
    private void fetchUserInfo() {
        String token = this.getSavedToken();
        if (TextUtils.isEmpty(token)) {
            LogUtil.e("C7SDK@LoginAuthManager", "GetUserInfo token is null");
            this.notifyLoginFail();
            return;
        }
        String url = "https://payapi-sandbox.publisher-a.example/legend/hwApkGamerApi/v1/get/userInfo";
        Map<String, String> header = this.buildAuthHeader(token);
        // 执网络请求
        HttpUtils.sendGet(url, header, new HttpCallback() {

            @Override
            public void onError(String errorMsg) {
                LoginAuthManager.this.notifyLoginFail();
            }

            @Override
            public void onSuccess(String data) {
                BaseResponse response = HttpUtils.createAPIResult(data);
                if (!HttpUtils.isValidBaseResponse(response)) {
                    LoginAuthManager.this.notifyLoginFail();
                    return;
                }
                int code = response.getCode();
                // Only responses that passed isValidBaseResponse reach this check; code 10007
                // starts a refresh instead of reading user info.
                if (code == 10007) {
                    // Token过期了
                    LoginAuthManager.this.refreshToken();
                    return;
                }
                LoginAuthManager.this.handleUserInfo(response.getData());
            }
        });
    }

    /**
     * Sends the stored refresh token as the Authorization header. A valid reply goes through
     * handleLoginResult, which saves the new pair and calls fetchUserInfo again.
     */
    private void refreshToken() {
        String refreshToken = this.getSavedRefreshToken();
        if (TextUtils.isEmpty(refreshToken)) {
            this.notifyLoginFail();
            return;
        }

        String url = "https://payapi-sandbox.publisher-a.example/legend/hwApkGamerApi/v1/auth/refreshToken";
        Map<String, String> header = this.buildAuthHeader(refreshToken);
        // 执网络请求
        HttpUtils.sendGet(url, header, new HttpCallback() {

            @Override
            public void onError(String errorMsg) {
                LoginAuthManager.this.notifyLoginFail();
            }

            @Override
            public void onSuccess(String data) {
                BaseResponse response = HttpUtils.createAPIResult(data);
                if (!HttpUtils.isValidBaseResponse(response)) {
                    LoginAuthManager.this.notifyLoginFail();
                    return;
                }
                LoginAuthManager.this.handleLoginResult(response.getData());
            }
        });
    }

    private Map<String, String> buildAuthHeader(String token) {
        Map<String, String> header = new HashMap<>();
        // The token is sent as the whole header value, with no scheme prefix.
        header.put("Authorization", token);
        return header;
    }

    /**
     * URL-decodes before parsing and returns null when the decoded text is empty. Malformed JSON
     * throws to the caller, which catches the exception and reports failure.
     */
    private JSONObject parseJsonResponse(String data) throws Exception {
        data = URLDecoder.decode(data, "UTF-8");

        if (TextUtils.isEmpty(data)) {
            return null;
        }

        return new JSONObject(data);
    }

    /**
     * appId, uid and openId must all be non-empty, while avatarUrl defaults to "". openId is
     * passed on as the userId of the success result.
     */
    private void handleUserInfo(String data) {
        try {
            JSONObject jsonResult = this.parseJsonResponse(data);
            if (jsonResult != null) {
                String appId = jsonResult.optString("appId");
                String uid = jsonResult.optString("uid");
                String openId = jsonResult.optString("openId");
                String avatar = jsonResult.optString("avatarUrl", "");

                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(uid) || TextUtils.isEmpty(openId)) {
                    this.notifyLoginFail();
                    return;
                }
                this.saveAppIdAndUid(appId, uid);

                this.notifyLoginSuccess(openId, uid, avatar);
                return;
            }
        } catch (Exception e) {
            LogUtil.e("C7SDK@LoginAuthManager", e.getMessage());
        }
        this.notifyLoginFail();
    }

    private void notifyLoginFail() {
        if (this.listener != null) {
            this.listener.onLoginFail();
        }
    }

    private void notifyLoginSuccess(String userId, String uid, String avatar) {
        try {
            JSONObject result = new JSONObject();

            String pkgName = SDKUtils.getPackageName(this.activity);

            result.put("pkgName", pkgName);
            // appKey is the MD5 string of the package name, so it is derived locally and not taken
            // from the server.
            result.put("appKey", MD5Util.getMD5String(pkgName));

            result.put("userId", userId);
            result.put("uid", uid);
            result.put("avatar", avatar);

            if (this.listener != null) {
                this.listener.onLoginSuccess(result);
            }
        } catch (JSONException e) {
            LogUtil.e("C7SDK@LoginAuthManager", e.getMessage());
            // A failure while building the result is reported as a login failure, so the listener
            // still gets an outcome.
            this.notifyLoginFail();
        }
    }

    private void saveAppIdAndUid(String appId, String uid) {
        SettingSp.getInstance().setStringValue("user_info_app_id", appId);
        SettingSp.getInstance().setStringValue("user_info_uid", uid);
    }

    /**
     * Returns "" until a successful login has stored the value; the same holds for getUid.
     */
    public String getAppId() {
        return SettingSp.getInstance().getStringValue("user_info_app_id", "");
    }

    public String getUid() {
        return SettingSp.getInstance().getStringValue("user_info_uid", "");
    }

    /**
     * Drops the references to the activity and listener, so later callbacks from requests still in
     * flight notify nobody.
     */
    public void release() {
        this.activity = null;
        this.listener = null;
    }

    public interface OnLoginListener {

        void onLoginSuccess(JSONObject result);

        void onLoginFail();

    }

}
