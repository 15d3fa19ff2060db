/*
 * Runs consumable in-app purchases through the Huawei IAP client and tracks each merchant order id
 * through a stored status lifecycle. onPay creates a purchase intent and opens the payment screen
 * under a fixed request code. It stashes the order JSON in pendingOrders so onPayResult can
 * rebuild it when the host forwards the activity result; a successful payment is then reported to
 * the game server. After the game grants the items, onPaySendOk reports the grant, queries the
 * server and consumes the purchase, while onQueryMissOrder reconciles unconsumed purchases and
 * then fetches orders still owed. Status writes go to a SQLite table mirrored in a static cache,
 * and are skipped until initialize has run.
 */
package com.dalnezo.pay;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.OrderStatusCode;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.meltaro.AdConfig;
import com.dalnezo.common.utils.GsonUtils;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.SDKUtils;
import com.dalnezo.sdk.mgr.LoginAuthManager;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields here are static, so every instance shares one database helper, one pending-order map
 * and one status cache.
 */
public class PayApiV2Impl implements PayApiV2{

    /**
     * Assigned only in initialize; while it is null, saveOrderStatus does nothing and
     * getCachedStatus can answer only from the cache.
     */
    private static OrderStatusDb dbHelper;
    // 暂存订单信息（requestCode -> 订单信息 JSON）
    private static final Map<Integer, String> pendingOrders = new ConcurrentHashMap<>();

    /**
     * Wall-clock milliseconds of the last accepted onQueryMissOrder call; the initial zero lets
     * the first call through.
     */
    private static long lastMissQueryTime = 0;

    // 订单状态枚举
    private enum OrderStatus {
        /**
         * These codes are written to the status column, so renumbering a constant would change how
         * existing rows read back.
         */
        PENDING(0), REPORTING(1), REPORTED(2), CONSUMING(3), CONSUMED(4), FAILED(5);
        private final int code;
        OrderStatus(int code){ this.code = code; }
        public int getCode() { return code; }
        /**
         * Unknown codes fall back to FAILED instead of throwing, e.g. a stored 7 reads back as
         * FAILED.
         */
        public static OrderStatus fromCode(int code){
            for(OrderStatus s : values()){
                if(s.getCode() == code) return s;
            }
            return FAILED;
        }
    }

    @Override
    public void initialize(Context context) {
        dbHelper = new OrderStatusDb(context);
        // Loads every stored row into statusCache on the calling thread, before the cleanup thread
        // is started.
        refreshCache();
        // 启动数据库清理任务
        new Thread(new Runnable() {
            @Override
            public void run() {
                dbHelper.deleteExpired();
            }
        }).start();
    }

    @Override
    public void onPay(Activity context, OrderInfo orderInfo, PayCallback callback) {
        // 1. 校验
        if (!checkPayPreconditions(context, orderInfo, callback)) return;

        // The weak reference lets the async IAP listeners notice a destroyed activity instead of
        // holding it in memory.
        WeakReference<Activity> activityRef = new WeakReference<>(context);
        final String cpOrderId = orderInfo.getCpOrderId();
        // The whole order is serialized now so the result handler can rebuild it from
        // pendingOrders by request code.
        final String orderInfoJson = GsonUtils.parseBeanToJson(orderInfo);

        // 2. 创建购买意图请求
        PurchaseIntentReq req = new PurchaseIntentReq();
        // A non-empty productId takes priority; otherwise productCode is sent. For example,
        // productId "" with productCode "gem_60" sends "gem_60".
        String productId = !TextUtils.isEmpty(orderInfo.getProductId()) ? orderInfo.getProductId() : orderInfo.getProductCode();
        req.setProductId(productId);
        req.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        // cpOrderId travels as the developer payload, which queryMissOrders later reads back as
        // the order id for server queries.
        req.setDeveloperPayload(cpOrderId);

        // PENDING is written before the async call, so an order whose flow is abandoned still has
        // a row.
        saveOrderStatus(cpOrderId, OrderStatus.PENDING);

        Iap.getIapClient(context)
                .createPurchaseIntent(req)
                .addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
                    @Override
                    public void onSuccess(PurchaseIntentResult result) {
                        Activity activity = activityRef.get();
                        // When the activity is gone the caller gets 500, but the row is left at
                        // PENDING on this path.
                        if (activity == null) {
                            callback.fail(500, "Activity has been destroyed");
                            return;
                        }
                        Status status = result.getStatus();
                        // Only a status with a resolution can open the payment screen; any other
                        // result counts as an order creation failure.
                        if (status != null && status.hasResolution()) {
                            try {
                                // 保存订单信息以便回调使用
                                pendingOrders.put(6666, orderInfoJson);
                                status.startResolutionForResult(context, 6666);
                            } catch (IntentSender.SendIntentException e) {
                                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                                callback.fail(500, "启动支付页面失败");
                            }
                        } else {
                            saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                            callback.fail(500, "create order error");
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Activity activity = activityRef.get();
                        // Unlike the success listener, a destroyed activity here ends quietly,
                        // with no callback and no status write.
                        if (activity == null) return;

                        // The order is marked FAILED first, even when a resolution screen is
                        // opened below.
                        saveOrderStatus(cpOrderId, OrderStatus.FAILED);

                        if (e instanceof IapApiException) {
                            IapApiException exception = (IapApiException) e;
                            int returnCode = exception.getStatusCode();
                            Status status = exception.getStatus();

                            if (status != null && status.hasResolution()) {
                                // The request code chooses the branch later taken in onPayResult:
                                // return code 60051 goes to 9999, and any other failure that has a
                                // resolution goes to 8888.
                                int requestCode = 8888;
                                if (returnCode == 60051) {
                                    requestCode = 9999;
                                }
                                try {
                                    pendingOrders.put(requestCode, orderInfoJson);
                                    status.startResolutionForResult(activity, requestCode);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    callback.fail(returnCode, "支付异常: " + sendEx.getMessage());
                                }
                            } else {
                                // Without a resolution, the IAP status code itself becomes the
                                // caller's failure code.
                                callback.fail(returnCode, "支付失败: " + exception.getMessage());
                            }
                        } else {
                            // Exceptions that are not IapApiException are reported as 500 with
                            // their message.
                            callback.fail(500, "支付异常: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * 获取订单信息
     */
    private OrderInfo getOrderInfo(int requestCode) {
        // Returns null when nothing was stored under this code or when parsing yields null, so
        // every caller must accept a null OrderInfo.
        String orderJson = pendingOrders.get(requestCode);
        if (!TextUtils.isEmpty(orderJson)) {
            OrderInfo orderInfo = GsonUtils.parseJsonToBean(orderJson, OrderInfo.class);
            if (orderInfo != null) {
                LogUtil.i("C7SDK@PayApiV2Impl", "[CpOrderId]->" + orderInfo.getCpOrderId());
                LogUtil.i("C7SDK@PayApiV2Impl", "[ProductCode]->" + orderInfo.getProductCode());
                LogUtil.i("C7SDK@PayApiV2Impl", "[Price]->" + orderInfo.getPrice());
            }
            return orderInfo;
        }
        return null;
    }

    /**
     * 支付结果回调
     */
    @Override
    public void onPayResult(Activity activity, int requestCode, int resultCode, Intent data, PayResultCallback callback) {
        // The order is looked up before branching, so each branch, including the fallback for
        // unknown codes, passes the same possibly-null order to the callback.
        OrderInfo orderInfo = getOrderInfo(requestCode);
        if (requestCode == 6666) {
            handlePayResult(activity, data, orderInfo, callback);
        } else if (requestCode == 8888) {
            // 账号未登录或用户不同意支付协议过程中发生相关错误
            LogUtil.e("C7SDK@PayApiV2Impl", "[帐号未登录或用户不同意支付协议]");
            if (data != null) {
                // A response code of 0 in the intent is reported as 501; any other code is passed
                // through as the failure code.
                int errCode = IapClientHelper.parseRespCodeFromIntent(data);
                if (errCode == 0) {
                    callback.fail(501, "[帐号未登录或用户不同意支付协议]", orderInfo);
                } else {
                    callback.fail(errCode, "支付协议相关错误", orderInfo);
                }
            } else {
                // A missing intent on this path is reported as 500.
                callback.fail(500, "支付协议相关错误，data为空", orderInfo);
            }
        } else if (requestCode == 9999) {
            LogUtil.e("C7SDK@PayApiV2Impl", "[检查是否存在未交付的商品]");
            // The 9999 path always reports 502; it does not inspect data or resultCode.
            callback.fail(502, "检查是否存在未交付的商品", orderInfo);
        } else {
            callback.fail(500, "requestCode is null", orderInfo);
        }
    }

    /**
     * 处理支付结果
     */
    private void handlePayResult(Activity activity, Intent data, OrderInfo orderInfo,PayResultCallback callback) {
        // With no result data, the order is marked FAILED only if it was recovered; a null order
        // skips the status write.
        if (data == null) {
            LogUtil.e("C7SDK@PayApiV2Impl", "onPayResult data is null");
            if (orderInfo != null) {
                saveOrderStatus(orderInfo.getCpOrderId(), OrderStatus.FAILED);
            }
            callback.fail(500, "data is null", orderInfo);
            return;
        }

        IapClient mClient = Iap.getIapClient(activity);
        // The parsed result carries the return code and, on success, the purchase data JSON and
        // its signature.
        PurchaseResultInfo purchaseResultInfo = mClient.parsePurchaseResultInfoFromIntent(data);

        // With no recovered order, the id is empty, and the status writes below use that empty id
        // as the row key.
        String cpOrderId = orderInfo != null ? orderInfo.getCpOrderId() : "";
        switch (purchaseResultInfo.getReturnCode()) {
            case OrderStatusCode.ORDER_STATE_SUCCESS:
                // 1. 验证支付结果有效性
                if (TextUtils.isEmpty(purchaseResultInfo.getInAppPurchaseData()) ||
                        TextUtils.isEmpty(purchaseResultInfo.getInAppDataSignature())) {
                    LogUtil.e("C7SDK@PayApiV2Impl", "支付结果数据不完整");
                    saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                    callback.fail(500, "支付结果数据不完整", orderInfo);
                    return;
                }
                // REPORTING covers the gap between the local payment success and the server's
                // answer to the report.
                saveOrderStatus(cpOrderId, OrderStatus.REPORTING);

                String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                String inAppDataSignature = purchaseResultInfo.getInAppDataSignature();

                LogUtil.i("C7SDK@PayApiV2Impl", "[InAppPurchaseData]->" + inAppPurchaseData);
                LogUtil.i("C7SDK@PayApiV2Impl", "[InAppPurchaseDataSignature]->" + inAppDataSignature);

                String finalCpOrderId = cpOrderId;
                // The caller hears of success only after the server accepts the report. The
                // purchase is not consumed here; that happens from onPaySendOk or the miss-order
                // pass.
                reportOrder(inAppPurchaseData, inAppDataSignature, new ReportOrderCallback() {
                    @Override
                    public void onReportSuccess() {
                        saveOrderStatus(finalCpOrderId, OrderStatus.REPORTED);
                        callback.success(orderInfo);
                    }

                    @Override
                    public void onReportFail(String message) {
                        saveOrderStatus(finalCpOrderId, OrderStatus.FAILED);
                        callback.fail(503, "订单上报失败：" + message, orderInfo);
                    }
                });
                break;
            // Each non-success code marks the order FAILED and maps to its own caller-facing code;
            // for example, a cancel becomes 60000 and a generic failure becomes -1.
            case OrderStatusCode.ORDER_PRODUCT_OWNED:
                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                callback.fail(60051, "检查是否存在未发货商品", orderInfo);
                break;
            case OrderStatusCode.ORDER_STATE_CANCEL:
                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                callback.fail(60000, "取消购买", orderInfo);
                break;
            case OrderStatusCode.ORDER_STATE_FAILED:
                LogUtil.e("C7SDK@PayApiV2Impl", "支付通用失败");
                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                callback.fail(-1, "支付失败", orderInfo);
                break;
            case OrderStatusCode.ORDER_STATE_DEFAULT_CODE:
                LogUtil.e("C7SDK@PayApiV2Impl", "默认错误码，未获取支付结果");
                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                callback.fail(1, "未获取支付结果", orderInfo);
                break;
            // Return codes not listed above are passed through with the IAP error message
            // unchanged.
            default:
                LogUtil.e("C7SDK@PayApiV2Impl", "onPayResult purchaseResultInfo ReturnCode=" + purchaseResultInfo.getReturnCode());
                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                callback.fail(purchaseResultInfo.getReturnCode(), purchaseResultInfo.getErrMsg(), orderInfo);
                break;
        }
    }

    /**
     * 订单上报回调接口
     */
    public interface ReportOrderCallback {
        /**
         * reportOrder ends each path it handles, whether a parameter error, an HTTP failure or a
         * parsed reply, with one of these two calls.
         */
        void onReportSuccess();
        void onReportFail(String message);
    }

    /**
     * 上报订单到服务器
     */
    private void reportOrder(String inAppPurchaseData, String inAppDataSignature,ReportOrderCallback callback) {
        // The body carries the app id and user id from the login manager together with the
        // purchase data and its signature.
        JSONObject params = new JSONObject();
        try {
            // Only the purchase data is URL-encoded before going into the JSON body; the signature
            // goes in unchanged. Any failure here, including an encoding error, is caught below
            // and reported as a failed report.
            String encodedPurchaseData = URLEncoder.encode(inAppPurchaseData, "UTF-8");
            params.put("appId", LoginAuthManager.getInstance().getAppId());
            params.put("userId", LoginAuthManager.getInstance().getUid());
            params.put("inAppDataSignature", inAppDataSignature);
            params.put("inAppPurchaseData", encodedPurchaseData);
        } catch (Exception e) {
            LogUtil.e("C7SDK@PayApiV2Impl", "构建上报参数失败: " + e.getMessage());
            callback.onReportFail("构建参数失败: " + e.getMessage());
            return;
        }

        String url = "https://payapi.example/game/hwApkGamerApi";
        // The server accepts a report only when errcode is 0 and the reply holds a non-empty
        // cpOrderId. An errcode of 0 without cpOrderId counts as a failure carrying errmsg.
        HttpUtils.sendPost(url + "/v1/report/order", params, new HttpUtils.HttpJsonCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtil.i("C7SDK@PayApiV2Impl", response.toString());
                try {
                    // getInt throws when errcode is missing, and that lands in the JSONException
                    // branch as a failed report.
                    int errcode = response.getInt("errcode");
                    String errmsg = response.optString("errmsg", "");
                    String cpOrderId = response.optString("cpOrderId", "");
                    if (errcode == 0 && !TextUtils.isEmpty(cpOrderId)) {
                        callback.onReportSuccess();
                    } else {
                        callback.onReportFail(errmsg);
                    }
                } catch (JSONException e) {
                    LogUtil.e("C7SDK@PayApiV2Impl", "解析上报结果失败: " + e.getMessage());
                    callback.onReportFail("解析结果失败: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String error) {
                LogUtil.e("C7SDK@PayApiV2Impl", "订单上报失败->" + error);
                callback.onReportFail(error);
            }
        });
    }

    /**
     * Called once the game has granted the items for cpOrderId. It reports the grant, then, unless
     * the order is already CONSUMING or CONSUMED, asks the server for the order status and
     * consumes the purchase token it returns. An empty id or missing login data ends the call with
     * only a log line.
     */
    @Override
    public void onPaySendOk(Activity activity, String cpOrderId) {
        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk Start cpOrderId]->" + cpOrderId);

        if (TextUtils.isEmpty(cpOrderId)) {
            LogUtil.e("C7SDK@PayApiV2Impl", "[PaySendOk] cpOrderId is empty");
            return;
        }

        String appId = LoginAuthManager.getInstance().getAppId();
        String userId = LoginAuthManager.getInstance().getUid();
        // Both appId and userId are required, because the server calls below identify the player
        // by them.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            LogUtil.w("C7SDK@PayApiV2Impl", "[PaySendOk] 需要重新登录");
            return;
        }

        JSONObject queryOrderStatusParam = new JSONObject();
        try {
            queryOrderStatusParam.put("appId", appId);
            queryOrderStatusParam.put("userId", userId);
            queryOrderStatusParam.put("billNo", cpOrderId);
        } catch (JSONException e) {
            LogUtil.e("C7SDK@PayApiV2Impl", e.getMessage());
        }
        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk] queryOrderStatusParam->" + queryOrderStatusParam.toString());

        // 1. 上报道具发放
        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk] 道具发放成功，上报：" + cpOrderId);
        // The grant report goes out before the status check, so it is sent even for orders already
        // consumed.
        reportReward(cpOrderId, queryOrderStatusParam);

        // 2. 检查订单状态
        OrderStatus currentStatus = getCachedStatus(cpOrderId);
        if (currentStatus == OrderStatus.CONSUMING || currentStatus == OrderStatus.CONSUMED) {
            LogUtil.w("C7SDK@PayApiV2Impl", "[PaySendOk] 订单正在处理或已完成: " + cpOrderId);
            return;
        }
        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk] 道具发放成功，开始消耗：" + cpOrderId);
        String url = "https://payapi.example/game/hwApkGamerApi";
        // 3. 查询订单状态
        HttpUtils.sendPost(url + "/v1/gameOrder/queryOrderStatus",queryOrderStatusParam,new HttpUtils.HttpJsonCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                LogUtil.i("C7SDK@PayApiV2Impl", result.toString());
                try {
                    int errcode = result.getInt("errcode");
                    String tradeStatus = result.optString("tradeStatus", "");
                    String purchaseToken = result.optString("purchaseToken", "");
                    // Consumption starts only when errcode is 0 and tradeStatus is exactly "0000";
                    // any other reply is just logged, and the stored status stays as it was.
                    if (errcode == 0 && "0000".equals(tradeStatus)) {
                        LogUtil.e("C7SDK@PayApiV2Impl", "[PaySendOk] 查询订单状态成功");
                        // CONSUMING is written before the async consume, so a repeated onPaySendOk
                        // for the same order stops at the check above.
                        saveOrderStatus(cpOrderId, OrderStatus.CONSUMING);
                        // The purchase token comes from the server reply and defaults to an empty
                        // string when the field is missing.
                        consumePurchase(activity, purchaseToken, cpOrderId);
                    } else {
                        LogUtil.e("C7SDK@PayApiV2Impl", "[PaySendOk] 查询订单状态失败: errcode=" + errcode + ", tradeStatus=" + tradeStatus);
                    }
                } catch (JSONException e) {
                    LogUtil.e("C7SDK@PayApiV2Impl", "解析订单状态结果失败: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String error) {
                // A failed query leaves the status unchanged, so a later onPaySendOk for the same
                // order tries again.
                LogUtil.e("C7SDK@PayApiV2Impl", "[PaySendOk] 查询订单状态失败->" + error);
            }
        });
    }

    /**
     * Reports the item grant for the order; the outcome is only logged and never reaches the
     * caller.
     */
    private void reportReward(String cpOrderId, JSONObject queryOrderStatusParam) {
        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk] 道具发放上报：" + cpOrderId);
        String url = "https://payapi.example/game/hwApkGamerApi";
        // Sends the same parameter object that onPaySendOk built for the status query.
        HttpUtils.sendPost(url + "/v1/gameOrder/reportGiveReward", queryOrderStatusParam,
                new HttpUtils.HttpJsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk] 道具发放上报, result->" + result.toString());
                        try {
                            int errcode = result.getInt("errcode");
                        } catch (Exception e) {
                            LogUtil.e("C7SDK@PayApiV2Impl", "处理道具发放上报结果失败: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk] 道具发放上报, error->" + error);
                    }
                });
    }

    /**
     * Consumes the token through IAP and records CONSUMED on success or FAILED on any error.
     * Nothing is reported back to callers, so the stored status is the only trace.
     */
    private void consumePurchase(Activity activity, String purchaseToken, String cpOrderId) {
        ConsumeOwnedPurchaseReq mReq = new ConsumeOwnedPurchaseReq();
        mReq.setPurchaseToken(purchaseToken);
        IapClient mClient = Iap.getIapClient(activity);
        Task<ConsumeOwnedPurchaseResult> task = mClient.consumeOwnedPurchase(mReq);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                // 4. 消耗成功，更新状态
                LogUtil.i("C7SDK@PayApiV2Impl", "[PaySendOk 消耗成功 cpOrderId]->" + cpOrderId);
                // CONSUMED makes any later onPaySendOk for this order return before querying the
                // server.
                saveOrderStatus(cpOrderId, OrderStatus.CONSUMED);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // 5. 消耗失败，标记为 FAILED
                saveOrderStatus(cpOrderId, OrderStatus.FAILED);
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    // The IAP status and code are only logged; the order stays FAILED until
                    // something writes a new status.
                    LogUtil.e("C7SDK@PayApiV2Impl", "[PaySendOk 消耗失败，status]->" + status + ", [returnCode]->" + returnCode + ", [message]->" + apiException.getMessage());
                } else {
                    LogUtil.e("C7SDK@PayApiV2Impl", "[PaySendOk 消耗失败，其他外部错误]: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Before initialize, this does nothing, and the cache is not updated either, because the cache
     * write happens inside saveStatus.
     */
    private static void saveOrderStatus(String orderId, OrderStatus status) {
        if (dbHelper != null) {
            dbHelper.saveStatus(orderId, status);
        }
    }

    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Mirror of the order_status table, keyed by order id. saveStatus and queryStatus update it on
     * each successful write or found row.
     */
    private static final Map<String, OrderStatus> statusCache = new ConcurrentHashMap<>();
    /**
     * Replaces the whole cache with a snapshot of every row. Between clear and putAll, a
     * concurrent getCachedStatus can miss and fall back to the database.
     */
    private static void refreshCache() {
        if (dbHelper != null) {
            Map<String, OrderStatus> dbStatus = dbHelper.loadAllStatuses();
            statusCache.clear();
            statusCache.putAll(dbStatus);
        }
    }
    private static OrderStatus getCachedStatus(String orderId) {
        // 优先从缓存获取
        OrderStatus status = statusCache.get(orderId);
        // A cache hit skips the database entirely.
        if (status != null) return status;
        // 缓存未命中，从数据库获取
        if (dbHelper != null) {
            // queryStatus already puts a found status in the cache; this put repeats it.
            status = dbHelper.queryStatus(orderId);
            if (status != null) {
                statusCache.put(orderId, status);
                return status;
            }
        }
        return null;
    }
    /**
     * Throttled to one run per 60000 ms: a call 30 seconds after the last accepted one logs and
     * returns without calling the listener. Otherwise it reconciles owned purchases first and
     * fetches the server's owed orders once that step reports completion.
     */
    @Override
    public void onQueryMissOrder(Activity activity, PayQueryMissOrderListener listener) {
        LogUtil.i("C7SDK@PayApiV2Impl", "[QueryMissOrder Start]");

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastMissQueryTime < 60000) { // 60秒内仅一次
            LogUtil.e("C7SDK@PayApiV2Impl", "调用过于频繁，60秒内仅一次");
            return;
        }
        // The time is recorded before any async work, so a run that later fails still blocks the
        // next one for 60 seconds.
        lastMissQueryTime = currentTime; // 更新最后调用时间
        queryMissOrders(activity, new ProcessCompleteListener() {
            @Override
            public void onComplete() {
                LogUtil.w("C7SDK@PayApiV2Impl", "查询服务端未发放订单");
                fetchMissOrders(activity, listener);
            }
        });
    }

    /**
     * One owned purchase: the parsed bean, its raw JSON string and its signature. Despite the
     * names, getPurchaseJson returns the raw string and getPurchaseData returns the parsed bean.
     */
    private static class PurchaseRecord {
        InAppPurchaseData purchaseJson;
        String purchaseData;
        String signature;
        public PurchaseRecord(InAppPurchaseData purchaseJson, String purchaseData, String signature) {
            this.purchaseJson = purchaseJson;
            this.purchaseData = purchaseData;
            this.signature = signature;
        }
        public String getPurchaseJson() { return purchaseData; }
        public InAppPurchaseData getPurchaseData() { return purchaseJson; }
        public String getSignature() { return signature; }
    }
    public interface ProcessCompleteListener {
        void onComplete();
    }

    /**
     * Lists owned consumable purchases, keeps those whose purchaseState is 0, and hands them to
     * consumeMissOrders, whose completion starts the server fetch. On an IAP failure or a null
     * list the listener is not called, so fetchMissOrders does not run on that attempt.
     */
    private void queryMissOrders(Activity activity, ProcessCompleteListener listener) {
        OwnedPurchasesReq mReq = new OwnedPurchasesReq();
        mReq.setPriceType(IapClient.PriceType.IN_APP_CONSUMABLE);
        IapClient mClient = Iap.getIapClient(activity);
        Task<OwnedPurchasesResult> task = mClient.obtainOwnedPurchases(mReq);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                if (result != null && result.getInAppPurchaseDataList() != null) {
                    LogUtil.w("C7SDK@PayApiV2Impl","[QueryMissOrder onSuccess result size]->" +
                            result.getInAppPurchaseDataList().size());
                    List<PurchaseRecord> needConsumeList = new ArrayList<>();
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        try {
                            String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                            // The signature is read at the same index, which pairs each purchase
                            // with its signature by position in the two lists.
                            String inAppPurchaseDataSignature = result.getInAppSignature().get(i);
                            InAppPurchaseData inAppPurchaseDataBean = new InAppPurchaseData(inAppPurchaseData);
                            int purchaseState = inAppPurchaseDataBean.getPurchaseState();
                            LogUtil.e("C7SDK@PayApiV2Impl","[QueryMissOrder]->" + inAppPurchaseDataBean.getDeveloperPayload());
                            // Entries in any other state are skipped, with no status write.
                            if (purchaseState == 0) {
                                needConsumeList.add(new PurchaseRecord(inAppPurchaseDataBean, inAppPurchaseData, inAppPurchaseDataSignature));
                            }
                        } catch (JSONException e) {
                            LogUtil.e("C7SDK@PayApiV2Impl", "解析购买数据失败: " + e.getMessage());
                        }
                    }
                    // Called even with an empty list, in which case consumeMissOrders signals
                    // completion at once.
                    consumeMissOrders(activity, needConsumeList,listener);
                } else {
                    LogUtil.e("C7SDK@PayApiV2Impl", "[QueryMissOrder onSuccess 其他外部错误]");
                }
                LogUtil.i("C7SDK@PayApiV2Impl", "[QueryMissOrder End]");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.e("C7SDK@PayApiV2Impl", "[QueryMissOrder error]");
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    LogUtil.e("C7SDK@PayApiV2Impl", "[QueryMissOrder status]->" + status + ", [returnCode]->" + returnCode + ", [message]->" + apiException.getMessage());
                } else {
                    LogUtil.e("C7SDK@PayApiV2Impl", "[QueryMissOrder 其他外部错误]: " + e.getMessage());
                }
                LogUtil.i("C7SDK@PayApiV2Impl", "[QueryMissOrder End]");
            }
        });
    }


    /**
     * For each owned purchase, asks the server about its order and then either consumes it or
     * reports it first. Each HTTP reply counts down once, and the listener fires when the count
     * reaches zero.
     */
    private void consumeMissOrders(Activity activity, List<PurchaseRecord> records, ProcessCompleteListener listener) {
        if (records == null || records.isEmpty()) {
            if (listener != null) listener.onComplete(); // 回调完成
            return;
        }

        // Starts at the number of records; for example, three records start it at 3, and whichever
        // reply arrives third, in any order, triggers onComplete.
        final AtomicInteger counter = new AtomicInteger(records.size());
        for (PurchaseRecord record : records) {
            InAppPurchaseData inAppPurchaseDataBean = record.getPurchaseData();
            String inAppPurchaseData = record.getPurchaseJson();
            String inAppPurchaseDataSignature = record.getSignature();
            String purchaseToken = inAppPurchaseDataBean.getPurchaseToken();
            // The developer payload is the cpOrderId set in onPay, sent to the server as billNo.
            String orderId = inAppPurchaseDataBean.getDeveloperPayload();

            JSONObject queryOrderStatusParam = new JSONObject();
            try {
                String appId = LoginAuthManager.getInstance().getAppId();
                String userId = LoginAuthManager.getInstance().getUid();
                // Missing login data, like a parameter error below, returns from the whole method
                // rather than skipping one record, so later records are not queried.
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
                    LogUtil.w("C7SDK@PayApiV2Impl", "[QueryMissOrder]->需要重新登录");
                    return;
                }
                queryOrderStatusParam.put("appId", appId);
                queryOrderStatusParam.put("userId", userId);
                queryOrderStatusParam.put("billNo", orderId);
            } catch (JSONException e) {
                LogUtil.e("C7SDK@PayApiV2Impl", "构建查询参数失败: " + e.getMessage());
                return;
            }

            String url = "https://payapi.example/game/hwApkGamerApi";
            // Each record gets its own request, and replies may arrive in any order.
            HttpUtils.sendPost(url + "/v1/gameOrder/queryOrderStatus", queryOrderStatusParam, new HttpUtils.HttpJsonCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    LogUtil.i("C7SDK@PayApiV2Impl", result.toString());
                    try {
                        // Replies other than errcode 0 with tradeStatus "0000", or errcode 20010,
                        // leave the purchase untouched apart from the count.
                        int errcode = result.getInt("errcode");
                        String tradeStatus = result.optString("tradeStatus", "");
                        // errcode 为20010 代表服务端无此订单记录，需要调用上报订单接口。
                        if (errcode == 0 && "0000".equals(tradeStatus)) {
                            LogUtil.i("C7SDK@PayApiV2Impl", "[QueryMissOrder] 执行消耗操作");
                            // On errcode 0 with tradeStatus "0000", the purchase is consumed
                            // directly, with no new report.
                            consumePurchase(activity, purchaseToken, orderId);
                        } else if (errcode == 20010) {
                            // 此处的 inAppPurchaseData 和 inAppPurchaseDataSignature 必须保存下来
                            //   用于查询服务端发现订单不存在时，要把这两个参数 发送给上报订单接口
                            reportOrder(inAppPurchaseData, inAppPurchaseDataSignature, new ReportOrderCallback() {
                                @Override
                                public void onReportSuccess() {
                                    LogUtil.i("C7SDK@PayApiV2Impl", "[QueryMissOrder] 订单不存在，执行上报成功, 执行消耗");
                                    // Consumes only after the report succeeds; a failed report is
                                    // logged and the purchase stays unconsumed.
                                    consumePurchase(activity, purchaseToken, orderId);
                                }

                                @Override
                                public void onReportFail(String message) {
                                    LogUtil.e("C7SDK@PayApiV2Impl", "[QueryMissOrder] 订单不存在，执行上报失败->" + message);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        LogUtil.e("C7SDK@PayApiV2Impl", "解析订单状态结果失败: " + e.getMessage());
                    }
                    // 无论成功失败，均回调进度
                    if (counter.decrementAndGet() == 0 && listener != null) {
                        listener.onComplete();
                    }
                }
                @Override
                public void onFail(String error) {
                    LogUtil.e("C7SDK@PayApiV2Impl", "[QueryMissOrder] 查询订单状态失败->" + error);
                    // 无论成功失败，均回调进度
                    if (counter.decrementAndGet() == 0 && listener != null) {
                        listener.onComplete();
                    }
                }
            });
        }
    }

    /**
     * Asks the server for orders still awaiting delivery. Each one with a non-empty billNo goes to
     * listener.missOrder as an OrderInfo holding only the order id and product code. Missing login
     * data ends the call silently.
     */
    private void fetchMissOrders(Activity activity, PayQueryMissOrderListener listener) {
        String appId = LoginAuthManager.getInstance().getAppId();
        String userId = LoginAuthManager.getInstance().getUid();

        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)) {
            LogUtil.w("C7SDK@PayApiV2Impl", "[QueryMissOrder] 需要重新登录");
            return;
        }

        JSONObject queryParams = new JSONObject();
        try {
            // Fixed platform and channel values go with the player identity.
            queryParams.put("platform", "Android");
            queryParams.put("channel", "huawei");
            queryParams.put("appId", appId);
            queryParams.put("userId", userId);
        } catch (JSONException e) {
            LogUtil.e("C7SDK@PayApiV2Impl", "构建查询参数失败: " + e.getMessage());
            return;
        }

        String url = "https://payapi.example/game/hwApkGamerApi";
        HttpUtils.sendPost(url + "/v1/gameOrder/queryMissOrder", queryParams,
                new HttpUtils.HttpJsonCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            // getJSONArray throws when "orders" is missing, which is logged as a
                            // parse failure; an empty array calls nothing.
                            JSONArray orderArray = result.getJSONArray("orders");
                            if (orderArray != null && orderArray.length() > 0) {
                                LogUtil.i("C7SDK@PayApiV2Impl", "[服务器补单数量]->" + orderArray.length());
                                for (int i = 0; i < orderArray.length(); i++) {
                                    JSONObject order = orderArray.getJSONObject(i);
                                    if (order != null) {
                                        // Missing fields default to empty strings; an order
                                        // without billNo is logged and skipped, while an empty
                                        // productCode is still passed on.
                                        String cpOrderId = order.optString("billNo", "");
                                        String productCode = order.optString("productCode", "");
                                        if (!TextUtils.isEmpty(cpOrderId)) {
                                            LogUtil.i("C7SDK@PayApiV2Impl", "未发道具开始补单流程");
                                            OrderInfo orderInfo = new OrderInfo();
                                            orderInfo.setProductCode(productCode);
                                            orderInfo.setCpOrderId(cpOrderId);
                                            listener.missOrder(orderInfo);
                                        } else {
                                            LogUtil.e("C7SDK@PayApiV2Impl", "cpOrderId is null");
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            LogUtil.e("C7SDK@PayApiV2Impl", "解析补单结果失败: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        LogUtil.e("C7SDK@PayApiV2Impl", "补单查询失败->" + error);
                    }
                });
    }

    /**
     * SQLite store with one row per order id, holding the latest OrderStatus code and the time it
     * was written. Every method is synchronized on the helper, and saveStatus and queryStatus also
     * update statusCache.
     */
    public static class OrderStatusDb extends SQLiteOpenHelper {
        private static final String DB_NAME = "iap_order_status.db";
        private static final int DB_VERSION = 1;
        private static final String TABLE_NAME = "order_status";
        private static final String COL_ORDER_ID = "order_id";
        private static final String COL_STATUS = "status";
        private static final String COL_CREATE_TIME = "create_time";
        private static final String COL_UPDATE_TIME = "update_time";

        /**
         * The default times are numbers fixed when this string is built as the class loads, not
         * evaluated for each row.
         */
        private static final String CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COL_ORDER_ID + " TEXT PRIMARY KEY, " +
                        COL_STATUS + " INTEGER NOT NULL, " +
                        COL_CREATE_TIME + " INTEGER NOT NULL DEFAULT " + System.currentTimeMillis() + ", " +
                        COL_UPDATE_TIME + " INTEGER NOT NULL DEFAULT " + System.currentTimeMillis() +
                        ")";

        public OrderStatusDb(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_SQL);
        }

        /**
         * Any version change drops the table, losing every stored status.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }

        public synchronized void saveStatus(String orderId, OrderStatus status) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_ORDER_ID, orderId);
            values.put(COL_STATUS, status.getCode());
            values.put(COL_UPDATE_TIME, System.currentTimeMillis());

            // CONFLICT_REPLACE makes this an upsert on order_id: writing REPORTED for an order
            // stored as PENDING replaces that row. The cache is updated only when the call does
            // not return -1.
            long result = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            if (result != -1L) {
                statusCache.put(orderId, status); // 更新缓存
            }
        }

        public synchronized OrderStatus queryStatus(String orderId) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, new String[]{COL_STATUS},
                        COL_ORDER_ID + "=?", new String[]{orderId}, null, null, null);
                // order_id is the primary key, so there is at most one row and only the first is
                // read.
                if (cursor.moveToFirst()) {
                    // Codes with no matching constant read back as FAILED through fromCode.
                    OrderStatus status = OrderStatus.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow(COL_STATUS)));
                    statusCache.put(orderId, status); // 同步缓存
                    return status;
                }
            } catch (Exception e) {
                LogUtil.e("C7SDK@PayApiV2Impl", "查询订单状态失败: " + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
            return null;
        }

        /**
         * A failed query still returns the rows read so far, or an empty map, never null.
         */
        public synchronized Map<String, OrderStatus> loadAllStatuses() {
            Map<String, OrderStatus> statusMap = new ConcurrentHashMap<>();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query(TABLE_NAME, new String[]{COL_ORDER_ID, COL_STATUS},
                        null, null, null, null, null);
                while (cursor.moveToNext()) {
                    statusMap.put(cursor.getString(cursor.getColumnIndexOrThrow(COL_ORDER_ID)),
                            OrderStatus.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow(COL_STATUS))));
                }
            } catch (Exception e) {
                LogUtil.e("C7SDK@PayApiV2Impl", "查询所有订单状态失败: " + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
            return statusMap;
        }

        public synchronized void deleteExpired() {
            SQLiteDatabase db = getWritableDatabase();
            // Seven days in milliseconds is 7*24*60*60*1000 = 604,800,000, which fits in an int
            // before it is subtracted from the long current time.
            long threshold = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000; // 清理7天前的数据
            try {
                // Compares against update_time, so an order rewritten recently survives however
                // long ago it was first stored.
                db.delete(TABLE_NAME, COL_UPDATE_TIME + " < ?", new String[]{String.valueOf(threshold)});
                LogUtil.i("C7SDK@PayApiV2Impl", "清理过期订单完成");
            } catch (Exception e) {
                LogUtil.e("C7SDK@PayApiV2Impl", "清理过期订单失败: " + e.getMessage());
            }
        }
    }

    /**
     * The checks run in order: pay switch, network, then order id. The first failure calls
     * callback.fail with 500 and returns false, and only the network failure also shows a toast.
     */
    private boolean checkPayPreconditions(Activity activity, OrderInfo orderInfo, PayCallback callback) {
        if(!AdConfig.isPayEnabled()){
            callback.fail(500, "未启用支付功能");
            return false;
        }
        if (!SDKUtils.isNetworkConnected(activity)) {
            LogUtil.w("C7SDK@PayApiV2Impl", "Pay:网络连接异常");
            SDKUtils.showToast(activity, "购买失败，网络连接不稳定或信号不好！");
            callback.fail(500, "网络连接异常");
            return false;
        }
        // A null order and an order with an empty cpOrderId get the same failure message.
        if(orderInfo == null || TextUtils.isEmpty(orderInfo.getCpOrderId())){
            LogUtil.e("C7SDK@PayApiV2Impl", "Order No. cannot be empty");
            callback.fail(500, "Order No. cannot be empty");
            return false;
        }
        return true;
    }
}
