/*
 * Stand-in backend routes (see BackendServer): login, user info and token refresh, protocol config,
 * ad switches, player sign check and gift exchange.
 */
package com.dalnezo.backend;

import com.dalnezo.backend.BackendServer.Request;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRoutes {

    private static final String API = "/legend/hwApkGamerApi/v1";

    /** One login session per player: the current token pair, renewed only by a refresh. */
    private static final class Player {
        String appId;
        String uid;
        String openId;
        String avatarUrl;
        String token;
        String refreshToken;
        boolean tokenExpired;
    }

    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Player> byToken = new ConcurrentHashMap<>();
    private final Map<String, Player> byRefreshToken = new ConcurrentHashMap<>();
    private final Map<String, String> appIds = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> protocols = new ConcurrentHashMap<>();
    private final JSONObject adSwitches = new JSONObject();
    final Map<String, String> gifts = new ConcurrentHashMap<>();
    private final Map<String, String> usedGifts = new ConcurrentHashMap<>();
    private int protocolVersion;
    volatile boolean refuseLogins;

    private AccountRoutes() {
    }

    static AccountRoutes register(BackendServer backend) throws Exception {
        AccountRoutes accounts = new AccountRoutes();
        backend.route(API + "/auth/login", accounts::login);
        backend.route(API + "/get/userInfo", accounts::userInfo);
        backend.route(API + "/auth/refreshToken", accounts::refreshToken);
        backend.route(API + "/player/checkSign", accounts::checkSign);
        backend.route(API + "/gift/exchange", accounts::exchangeGift);
        backend.route("/config/protocol_config.json", accounts::protocolConfig);
        backend.route("/config/ad_switch.json", request -> accounts.adSwitches());
        accounts.putProtocol("CQ", "https://oss.publisher-a.example/legal/cq/agreement.html",
                "https://oss.publisher-a.example/legal/cq/privacy.html", "service@publisher-a.example");
        // The switches start at AdManager's defaults; a test sets others with setAdSwitch.
        Object[] defaults = {"insertVideoStatus", 0, "insertVideoFrequency", 0, "insertBlendRewardVideoFrequency", 0,
                "insertStrategy", 0, "nativeInsertShowRate", 0, "nativeInsertDelayTime", 0, "nativeBannerStatus", 1,
                "bannerStrategy", 0, "enableCheckPlayerLoginSign", true, "insertFrequency", 1,
                "nativeInsertShowIntervalTime", 0, "nativeBannerRefreshTime", 30, "cronInsertShowIntervalTime", 0,
                "exitGameAdStatus", 0, "exitGameAdType", 0, "rewardVideoLimitShowCount", 0, "gameMixStatus", 0};
        for (int i = 0; i < defaults.length; i += 2) {
            accounts.setAdSwitch((String) defaults[i], defaults[i + 1]);
        }
        accounts.gifts.put("WELCOME2024", "gems_x100");
        return accounts;
    }

    private static boolean signed(JSONObject body) {
        String playerId = body.optString("playerId");
        return !playerId.isEmpty() && PlayerSign.sign(playerId, body.optString("signTs")).equals(body.optString("playerSign"));
    }

    /** A player's first login opens the session; later logins answer the session's current pair. */
    private synchronized String login(Request request) throws Exception {
        if (refuseLogins) {
            return BackendServer.envelope(503, "login server refusing", null);
        }
        JSONObject body = request.json();
        if (!signed(body)) {
            return BackendServer.envelope(0, new JSONObject().put("errcode", 40001).put("errmsg", "invalid player sign"));
        }
        Player player = players.get(body.getString("playerId"));
        if (player == null) {
            player = new Player();
            player.appId = appIds.computeIfAbsent(body.optString("pkgName"), pkg -> String.valueOf(107000000 + appIds.size() + 1));
            player.uid = String.valueOf(10001 + players.size());
            players.put(body.getString("playerId"), player);
            issueTokens(player);
        }
        player.openId = body.optString("openId");
        player.avatarUrl = body.optString("hiResImageUri");
        return tokens(player);
    }

    private void issueTokens(Player player) {
        if (player.token != null) {
            byToken.remove(player.token);
            byRefreshToken.remove(player.refreshToken);
        }
        player.token = UUID.randomUUID().toString();
        player.refreshToken = UUID.randomUUID().toString();
        player.tokenExpired = false;
        byToken.put(player.token, player);
        byRefreshToken.put(player.refreshToken, player);
    }

    private static String tokens(Player player) throws Exception {
        return BackendServer.envelope(0, new JSONObject().put("errcode", 0)
                .put("token", player.token).put("refreshToken", player.refreshToken));
    }

    private synchronized String userInfo(Request request) throws Exception {
        Player player = byToken.get(String.valueOf(request.header("Authorization")));
        if (player == null) {
            return BackendServer.envelope(10008, "invalid token", null);
        }
        if (player.tokenExpired) {
            return BackendServer.envelope(10007, "token expired", null);
        }
        return BackendServer.envelope(0, new JSONObject().put("appId", player.appId).put("uid", player.uid)
                .put("openId", player.openId).put("avatarUrl", player.avatarUrl));
    }

    private synchronized String refreshToken(Request request) throws Exception {
        Player player = byRefreshToken.get(String.valueOf(request.header("Authorization")));
        if (player == null) {
            return BackendServer.envelope(10009, "invalid refresh token", null);
        }
        issueTokens(player);
        return tokens(player);
    }

    synchronized void expireToken(String playerId) {
        players.get(playerId).tokenExpired = true;
    }

    private String checkSign(Request request) throws Exception {
        return BackendServer.envelope(0, new JSONObject().put("rtnCode", signed(request.json()) ? "0" : "40001"));
    }

    /** A code works once: unknown and used codes get a failure with a message. */
    private synchronized String exchangeGift(Request request) throws Exception {
        JSONObject body = request.json();
        String code = body.optString("exchangeCode");
        if (!gifts.containsKey(code)) {
            return BackendServer.envelope(20001, "unknown exchange code", null);
        }
        if (usedGifts.containsKey(code)) {
            return BackendServer.envelope(20002, "exchange code already used", null);
        }
        usedGifts.put(code, body.optString("playerId"));
        return BackendServer.envelope(0, new JSONObject().put("gift", gifts.get(code)));
    }

    synchronized void putProtocol(String key, String url1, String url2, String email) throws Exception {
        protocols.put(key, new JSONObject().put("key", key).put("url1", url1).put("url2", url2).put("email", email));
        protocolVersion++;
    }

    private synchronized String protocolConfig(Request request) throws Exception {
        return new JSONObject().put("style", 1).put("version", "1." + protocolVersion)
                .put("protocols", new JSONArray(protocols.values())).toString();
    }

    synchronized void setAdSwitch(String key, Object value) throws Exception {
        adSwitches.put(key, value);
    }

    private synchronized String adSwitches() {
        return adSwitches.toString();
    }
}
