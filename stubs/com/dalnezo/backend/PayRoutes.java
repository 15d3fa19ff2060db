/*
 * Stand-in backend routes (see BackendServer): report order, query order status, report give
 * reward, query miss order. Orders are kept per server, keyed by bill number: the developer
 * payload of the reported purchase, which the SDK sets to the game's cpOrderId.
 */
package com.dalnezo.backend;

import com.dalnezo.backend.BackendServer.Request;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PayRoutes {

    private static final String API = "/game/hwApkGamerApi/v1";
    private static final int ERR_NO_USER = 20001;
    private static final int ERR_BAD_PURCHASE = 20002;
    private static final int ERR_NO_ORDER = 20010;

    /** One reported purchase. */
    private static final class Order {
        String appId;
        String userId;
        String billNo;
        String productCode;
        String purchaseToken;
        boolean rewardGiven;
    }

    private final Map<String, Order> orders = new ConcurrentHashMap<>();

    private PayRoutes() {
    }

    static PayRoutes register(BackendServer backend) {
        PayRoutes pay = new PayRoutes();
        backend.route(API + "/report/order", pay::reportOrder);
        backend.route(API + "/gameOrder/queryOrderStatus", pay::queryOrderStatus);
        backend.route(API + "/gameOrder/reportGiveReward", pay::reportGiveReward);
        backend.route(API + "/gameOrder/queryMissOrder", pay::queryMissOrder);
        return pay;
    }

    private static String answer(int errcode, String errmsg) throws Exception {
        return new JSONObject().put("errcode", errcode).put("errmsg", errmsg).toString();
    }

    private static boolean hasUser(JSONObject body) {
        return !body.optString("appId").isEmpty() && !body.optString("userId").isEmpty();
    }

    /** The user's order with the body's billNo, or null. */
    private Order find(JSONObject body) {
        Order order = orders.get(body.optString("billNo"));
        if (order == null || !order.appId.equals(body.optString("appId")) || !order.userId.equals(body.optString("userId"))) {
            return null;
        }
        return order;
    }

    /** Records a paid purchase (data URL-encoded, with its signature) and answers its bill number. */
    private synchronized String reportOrder(Request request) throws Exception {
        JSONObject body = request.json();
        if (!hasUser(body)) {
            return answer(ERR_NO_USER, "appId and userId required");
        }
        JSONObject purchase;
        try {
            purchase = new JSONObject(URLDecoder.decode(body.optString("inAppPurchaseData"), StandardCharsets.UTF_8.name()));
        } catch (Exception e) {
            return answer(ERR_BAD_PURCHASE, "invalid purchase data");
        }
        String billNo = purchase.optString("developerPayload");
        if (billNo.isEmpty() || purchase.optInt("purchaseState", -1) != 0
                || body.optString("inAppDataSignature").isEmpty()) {
            return answer(ERR_BAD_PURCHASE, "purchase not paid or not signed");
        }
        Order order = orders.get(billNo);
        if (order == null) {
            order = new Order();
            order.appId = body.getString("appId");
            order.userId = body.getString("userId");
            order.billNo = billNo;
            order.productCode = purchase.optString("productId");
            order.purchaseToken = purchase.optString("purchaseToken");
            orders.put(billNo, order);
        }
        return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("cpOrderId", order.billNo).toString();
    }

    private synchronized String queryOrderStatus(Request request) throws Exception {
        Order order = find(request.json());
        if (order == null) {
            return answer(ERR_NO_ORDER, "order not found");
        }
        return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("tradeStatus", "0000")
                .put("purchaseToken", order.purchaseToken).toString();
    }

    private synchronized String reportGiveReward(Request request) throws Exception {
        Order order = find(request.json());
        if (order == null) {
            return answer(ERR_NO_ORDER, "order not found");
        }
        order.rewardGiven = true;
        return answer(0, "ok");
    }

    /** The user's reported orders whose reward was not given. */
    private synchronized String queryMissOrder(Request request) throws Exception {
        JSONObject body = request.json();
        if (!hasUser(body)) {
            return answer(ERR_NO_USER, "appId and userId required");
        }
        JSONArray list = new JSONArray();
        for (Order order : orders.values()) {
            if (!order.rewardGiven && order.appId.equals(body.getString("appId")) && order.userId.equals(body.getString("userId"))) {
                list.put(new JSONObject().put("billNo", order.billNo).put("productCode", order.productCode));
            }
        }
        return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("orders", list).toString();
    }
}
