/*
 * Bridges the game's order flow to Huawei In-App Purchases for consumable products, keeping each
 * order in OrderManager's local store between steps. onPay saves the order, asks IapClient for a
 * purchase intent and launches its resolution under a request code, parking the order's JSON in
 * pendingOrders. The host must forward the activity result to onPayResult, which restores that
 * order and reports through the callback. After the game delivers the goods, onPaySendOk consumes
 * the purchase and deletes the local order. onQueryMissOrder replays owned purchases that were not
 * consumed, sending each one to delivery or to consumption according to the stored order's pay and
 * reward statuses.
 */
package com.dalnezo.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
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
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;
import com.huawei.hms.support.api.client.Status;
import com.meltaro.AdConfig;
import com.dalnezo.common.utils.GsonUtils;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.SettingSp;
import com.dalnezo.sdk.mgr.OrderManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Instances hold no fields of their own; all state shared between calls lives in the static
 * pendingOrders map and in OrderManager.
 */
public class HuaweiPayApiImpl implements PayApiV2 {

    /**
     * Order JSON keyed by the request code given to startResolutionForResult (6666, 8888 or 9999)
     * and read back in onPayResult. There is one key per code, so a second onPay replaces the
     * earlier entry, and the shown code never removes entries; being static, the map is shared by
     * all instances.
     */
    private static Map<Integer, String> pendingOrders = new HashMap<>();

    @Override
    public void initialize(Context context) {
        // The other methods here read and write orders through this same OrderManager instance.
        OrderManager.getInstance().open(context);
    }

    @Override
    public void onPay(final Activity activity, OrderInfo orderInfo, final PayCallback callback) {
        // Fails with 500 before touching the store when AdConfig reports payment as disabled.
        if (!AdConfig.isPayEnabled()) {
            callback.fail(500, "未启用支付功能"); return;
        }
        // A cpOrderId is required because it is both the local store key and the developer payload
        // that onQueryMissOrder later matches owned purchases against.
        if ((orderInfo == null) || TextUtils.isEmpty(orderInfo.getCpOrderId())) {
            LogUtil.e("C7SDK@PayApiImpl", "Order No. cannot be empty");
            callback.fail(500, "Order No. cannot be empty"); return;
        }

        // Reset to 0 before saving and serializing, so the stored order and the pending JSON both
        // start unpaid; onQueryMissOrder treats payStatus 0 with rewardStatus 0 as needing
        // delivery.
        orderInfo.setPayStatus(0);

        OrderInfo request = null;
        String cpOrderId = orderInfo.getCpOrderId();

        try {
            // An order retried with the same cpOrderId is found here and not saved again; a lookup
            // exception is only logged, leaves request null and so leads to a save attempt.
            request = OrderManager.getInstance().getOrder(cpOrderId);
        } catch (Exception e) {
            LogUtil.e("",e.getMessage());
        }
        if (request == null) {
            LogUtil.i("C7SDK@PayApiImpl", "[创建订单]");

            // 创建游戏订单
            try {
                OrderManager.getInstance().saveOrder(orderInfo);
            } catch (Exception e) {
                LogUtil.e("",e.getMessage());
            }
        }

        // Snapshot taken now, so edits to orderInfo further down are not in the JSON that
        // onPayResult restores.
        final String json = GsonUtils.parseBeanToJson(orderInfo);
        // The IAP product id is productId when set, else productCode; for example an empty
        // productId with productCode "gem_60" sends "gem_60".
        PurchaseIntentReq req = new PurchaseIntentReq();
        // 消耗型商品ID
        if (!TextUtils.isEmpty(orderInfo.getProductId())) {
            req.setProductId(orderInfo.getProductId());
        } else {
            req.setProductId(orderInfo.getProductCode());
        }
        // Replaces an empty or null productId with "" on the caller's object only, since the JSON
        // was already built.
        if (TextUtils.isEmpty(orderInfo.getProductId())) {
            orderInfo.setProductId("");
        }
        // Price type 0 is the consumable type, the same one onQueryMissOrder queries, which is why
        // each purchase is later consumed.
        req.setPriceType(0);
        // The cpOrderId travels as the developer payload, so onQueryMissOrder can map an owned
        // purchase back to its local order.
        req.setDeveloperPayload(orderInfo.getCpOrderId());

        // The listeners run asynchronously: onPay returns before any result, and outcomes arrive
        // through the callback or through onPayResult.
        Task<PurchaseIntentResult> task = Iap.getIapClient(activity).createPurchaseIntent(req);
        task.addOnSuccessListener(new OnSuccessListener<PurchaseIntentResult>() {
            @Override
            public void onSuccess(PurchaseIntentResult result) {
                LogUtil.i("C7SDK@PayApiImpl", "[订单创建成功]");

                Status status = result.getStatus();

                // A status with a resolution carries the purchase screen; the JSON is stored
                // before launching so onPayResult can find it under 6666.
                if ((status != null) && status.hasResolution()) {
                    try {
                        // 使用startResolutionForResult()方法唤起华为IAP
                        pendingOrders.put(6666, json);
                        status.startResolutionForResult(activity, 6666);
                    } catch (IntentSender.SendIntentException exp) {}
                } else {
                    // With no resolution there is nothing to launch, so the purchase fails with
                    // 500.
                    LogUtil.w("C7SDK@PayApiImpl", "[订单失败-1]");
                    callback.fail(500, "create order error");
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.w("C7SDK@PayApiImpl", "[订单创建失败-2]");

                // Only IapApiException carries a status code and resolution; any other exception
                // fails with 500.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    int returnCode = apiException.getStatusCode();
                    Status status = apiException.getStatus();

                    switch (returnCode) {
                        // Codes 60050 and 60055 launch the status's resolution under request code
                        // 8888, handled by the 8888 branch of onPayResult; without a resolution
                        // nothing further happens here.
                        case 60050:
                        case 60055:
                            if ((status != null) && status.hasResolution()) {
                                try {
                                    // 使用startResolutionForResult()方法唤起华为IAP
                                    pendingOrders.put(8888, json);
                                    status.startResolutionForResult(activity, 8888);
                                } catch (IntentSender.SendIntentException ex) {}
                            }
                            break;

                        // Code 60051 launches its resolution under 9999, which onPayResult always
                        // reports as failure 502.
                        case 60051:
                            if ((status != null) && status.hasResolution()) {
                                try {
                                    // 使用startResolutionForResult()方法唤起华为IAP
                                    pendingOrders.put(9999, json);
                                    status.startResolutionForResult(activity, 9999);
                                } catch (IntentSender.SendIntentException ex) {}
                            }
                            break;

                        default:
                            // Every other API code fails with 500.
                            callback.fail(500, "create order error");
                            break;
                    }
                } else {
                    LogUtil.e("C7SDK@PayApiImpl", "onPay onFailure create order error");
                    callback.fail(500, "create order error");
                }
            }
        });
    }

    /**
     * The requestCode must be the one passed to startResolutionForResult in onPay, because it
     * selects both the pending JSON and the branch below.
     */
    @Override
    public void onPayResult(Activity activity, int requestCode, int resultCode, Intent data, PayResultCallback callback) {
        OrderInfo orderInfo = null;
        // orderInfo stays null when no JSON was stored under requestCode, and that null is what
        // the callbacks receive.
        String json = pendingOrders.get(requestCode);

        if (!TextUtils.isEmpty(json)) {
            orderInfo = GsonUtils.parseJsonToBean(json, OrderInfo.class);

            LogUtil.i("C7SDK@PayApiImpl", "[CpOrderId]->" + orderInfo.getCpOrderId());
            LogUtil.i("C7SDK@PayApiImpl", "[ProductCode]->" + orderInfo.getProductCode());
            LogUtil.i("C7SDK@PayApiImpl", "[Price]->" + orderInfo.getPrice());
        }

        switch (requestCode) {
            case 6666:
                if (data == null) {
                    LogUtil.e("C7SDK@PayApiImpl", "onPayResult data is null");
                    callback.fail(500, "data is null", orderInfo);
                    break;
                }

                // The IAP client parses the result intent into a return code plus the purchase
                // data and its signature.
                IapClient mClient = Iap.getIapClient(activity);
                PurchaseResultInfo purchaseResultInfo = mClient.parsePurchaseResultInfoFromIntent(data);

                switch(purchaseResultInfo.getReturnCode()) {
                    case -1:
                        // 返回码为 -1 时不回调
                        break;

                    // The local order is deleted before the failure is reported, so the store does
                    // not keep an order whose purchase was abandoned.
                    case 60000:
                        // 用户取消支付
                        try {
                            OrderManager.getInstance().deleteOrder(orderInfo.getCpOrderId());
                        } catch (Exception e) {
                            LogUtil.e("",e.getMessage());
                        }
                        callback.fail(60000, "取消购买", orderInfo);
                        break;

                    // Return codes 1 and 60051 are both reported to the caller as 60051.
                    case 1:
                    case 60051:
                        callback.fail(60051, "检查是否存在未发货商品", orderInfo);
                        break;

                    case 0:
                        // 支付成功
                        String inAppPurchaseData = purchaseResultInfo.getInAppPurchaseData();
                        String inAppPurchaseDataSignature = purchaseResultInfo.getInAppDataSignature();

                        LogUtil.i("C7SDK@PayApiImpl", "[InAppPurchaseData]->" + inAppPurchaseData);
                        LogUtil.i("C7SDK@PayApiImpl", "[InAppPurchaseDataSignature]->" + inAppPurchaseDataSignature);

                        try {
                            // Saved with status 1 under cpOrderId before success is reported; the
                            // order then stays in the store until onPaySendOk consumes and deletes
                            // it.
                            OrderManager.getInstance().updatePurchaseData(orderInfo.getCpOrderId(), inAppPurchaseData, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // After delivering, the game calls onPaySendOk with this cpOrderId to
                        // consume the purchase; until then onQueryMissOrder keeps offering it.
                        callback.success(orderInfo);
                        break;

                    default:
                        LogUtil.e("C7SDK@PayApiImpl", "onPayResult " + "purchaseResultInfo ReturnCode=" + purchaseResultInfo.getReturnCode());
                        // Any other return code passes through with the IAP code and error
                        // message.
                        callback.fail(purchaseResultInfo.getReturnCode(), purchaseResultInfo.getErrMsg(), orderInfo);
                        break;
                }
                break;
            case 8888:
                LogUtil.e("C7SDK@PayApiImpl", "[帐号未登录或用户不同意支付协议]");
                // Reports 501 only when the intent's response code is 0; for any other code the
                // callback is not called.
                int statusCode = IapClientHelper.parseRespCodeFromIntent(data);
                if (statusCode == 0) {
                    callback.fail(501, "[帐号未登录或用户不同意支付协议]", orderInfo);
                }
                break;
            // Nothing is parsed from the intent here; request code 9999 always fails with 502.
            case 9999:
                LogUtil.e("C7SDK@PayApiImpl", "[检查是否存在未交付的商品]");
                callback.fail(502, "检查是否存在未交付的商品", orderInfo);
                break;
            default:
                // pendingOrders only ever holds 6666, 8888 and 9999, so orderInfo is always null
                // on this path.
                callback.fail(500, "requestCode is null", orderInfo);
                break;
        }
    }

    /**
     * Runs once the game has delivered the goods for cpOrderId; it marks the reward, consumes the
     * purchase and then drops the local order.
     */
    @Override
    public void onPaySendOk(Activity activity, final String cpOrderId) {
        LogUtil.i("C7SDK@PayApiImpl", "[PaySendOk Start cpOrderId]->" + cpOrderId);

        try {
            // Reward status becomes 1 before consuming, so if consumption fails and the stored
            // payStatus is 1, the next onQueryMissOrder sees (1,1) and retries through this method
            // instead of delivering again.
            OrderManager.getInstance().setRewardStatus(cpOrderId, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String purchaseToken = "";
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        OrderInfo orderInfo = null;
        try {
            orderInfo = OrderManager.getInstance().getOrder(cpOrderId);
        } catch (Exception e) {
            LogUtil.e("",e.getMessage());
        }
        try {
            // The purchase token comes from the purchase JSON held in the order's ext data; a
            // missing order, empty ext data or unparseable JSON leaves the token empty, and the
            // request is still sent.
            if ((orderInfo != null) && !TextUtils.isEmpty(orderInfo.getExtData())) {
                LogUtil.i("C7SDK@PayApiImpl", "[CpExtra]->" + orderInfo.getExtData());
                InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(orderInfo.getExtData());
                purchaseToken = inAppPurchaseData.getPurchaseToken();
            }
        } catch (JSONException exp) {}

        req.setPurchaseToken(purchaseToken);
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(activity).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                // 消耗成功
                try {
                    // The local order is deleted only after the IAP confirms consumption; on
                    // failure it stays stored for a later retry.
                    OrderManager.getInstance().deleteOrder(cpOrderId);
                } catch (Exception e) {
                    LogUtil.e("",e.getMessage());
                }
                LogUtil.i("C7SDK@PayApiImpl", "[PaySendOk End cpOrderId]->" + cpOrderId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures are only logged; no caller is notified.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    LogUtil.e("C7SDK@PayApiImpl", "[PaySendOk 消耗失败，status]->" + status + ", [returnCode]->" + returnCode + ", " + "[message]->" + apiException.getMessage());
                } else {
                    LogUtil.e("C7SDK@PayApiImpl", "[PaySendOk 消耗失败，其他外部错误]");
                }
                LogUtil.i("C7SDK@PayApiImpl", "[PaySendOk End cpOrderId]->" + cpOrderId);
            }
        });
    }

    @Override
    public void onQueryMissOrder(final Activity activity, final PayQueryMissOrderListener listener) {
        LogUtil.i("C7SDK@PayApiImpl", "[QueryMissOrder Start]");

        // Throttle: the stored last call time must be more than 60 s old, e.g. stored at t and
        // called at t+45 s gives 45 ≤ 60, so the method returns without touching the listener; a
        // non-positive stored value skips the check.
        long cacheTime = SettingSp.getInstance().getLongValue("query_miss_order_call_time");
        if (cacheTime > 0) {
            long callTime = (System.currentTimeMillis() - cacheTime) / 1000;
            if (callTime <= 60) {
                LogUtil.e("C7SDK@PayApiImpl", "[QueryMissOrder call time must be greater than 60 seconds]");
                return;
            }
        }
        // Stamped before the request is sent, so even a failing query blocks further calls for the
        // next 60 seconds.
        SettingSp.getInstance().setLongValue("query_miss_order_call_time", System.currentTimeMillis());

        OwnedPurchasesReq req = new OwnedPurchasesReq();
        // 消耗型商品
        req.setPriceType(0);
        Task<OwnedPurchasesResult> task = Iap.getIapClient(activity).obtainOwnedPurchases(req);
        task.addOnSuccessListener(new OnSuccessListener<OwnedPurchasesResult>() {
            @Override
            public void onSuccess(OwnedPurchasesResult result) {
                // A null result or null data list is only logged, and the listener is not called.
                if ((result != null) && (result.getInAppPurchaseDataList() != null)) {
                    LogUtil.w("C7SDK@PayApiImpl", "[QueryMissOrder onSuccess result size]->" + result.getInAppPurchaseDataList().size());

                    OrderInfo orderInfo;
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        String inAppPurchaseData = result.getInAppPurchaseDataList().get(i);
                        // Signatures are read at the same index, so the signature list is taken to
                        // run parallel to the data list.
                        String inAppPurchaseDataSignature = result.getInAppSignature().get(i);
                        orderInfo = null;

                        LogUtil.i("C7SDK@PayApiImpl", "[InAppPurchaseData]->" + inAppPurchaseData);
                        LogUtil.i("C7SDK@PayApiImpl", "[InAppSignature]->" + inAppPurchaseDataSignature);

                        try {
                            // A parse failure throws JSONException, caught at the end of the loop
                            // body, which skips only this purchase.
                            InAppPurchaseData inPurchaseData = new InAppPurchaseData(inAppPurchaseData);
                            // 仅处理购买状态为 0 的订单
                            if (inPurchaseData.getPurchaseState() != 0) {
                                continue;
                            }

                            try {
                                // The developer payload is the cpOrderId set in onPay, so this
                                // finds the order saved there.
                                orderInfo = OrderManager.getInstance().getOrder(inPurchaseData.getDeveloperPayload());
                            } catch (Exception e) {
                                LogUtil.e("",e.getMessage());
                            }

                            // With no local order the purchase is consumed without calling the
                            // listener, so no delivery happens for it; an empty payload leaves the
                            // purchase unconsumed.
                            if (orderInfo == null) {
                                // 如果订单在本地找不到，仅执行消耗
                                if (!TextUtils.isEmpty(inPurchaseData.getDeveloperPayload())) {
                                    LogUtil.i("C7SDK@PayApiImpl", "[仅执行消耗操作]->2" + ", [CpOrderId]->" + inPurchaseData.getDeveloperPayload());
                                    consumeOnlyPurchase(activity, inPurchaseData.getDeveloperPayload(), inPurchaseData.getPurchaseToken());
                                }
                                continue;
                            }

                            LogUtil.i("C7SDK@PayApiImpl", "[QueryMissOrder status]->" + orderInfo.getPayStatus());

                            try {
                                // The purchase data is written to the local order before
                                // branching, whatever its statuses are.
                                OrderManager.getInstance().savePurchaseData(orderInfo.getCpOrderId(), inAppPurchaseData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Pay and reward status pairs: (0,0) and (1,0) go to the listener for
                            // delivery, (1,1) means delivered but not consumed and is consumed
                            // again through onPaySendOk, and any other pair, such as (0,1), does
                            // nothing.
                            if (orderInfo.getPayStatus() == 0
                                    && orderInfo.getRewardStatus() == 0) {
                                LogUtil.i("C7SDK@PayApiImpl", "[执行发货操作]");
                                listener.missOrder(orderInfo);
                            } else if (orderInfo.getPayStatus() == 1
                                    && orderInfo.getRewardStatus() == 0) {
                                LogUtil.i("C7SDK@PayApiImpl", "[执行发货操作]");
                                listener.missOrder(orderInfo);
                            } else if (orderInfo.getPayStatus() == 1
                                    && orderInfo.getRewardStatus() == 1) {
                                LogUtil.i("C7SDK@PayApiImpl", "[执行消耗操作]->1" + ", [CpOrderId]->" + orderInfo.getCpOrderId());
                                // onPaySendOk sets rewardStatus to 1 again and deletes the order
                                // once consumption succeeds.
                                onPaySendOk(activity, orderInfo.getCpOrderId());
                            }
                        } catch (JSONException e) {
                        }
                    }
                } else {
                    LogUtil.e("C7SDK@PayApiImpl", "[QueryMissOrder onSuccess 其他外部错误]");
                }

                LogUtil.i("C7SDK@PayApiImpl", "[QueryMissOrder End]");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtil.e("C7SDK@PayApiImpl", "[QueryMissOrder error]");
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    LogUtil.e("C7SDK@PayApiImpl", "[QueryMissOrder status]->" + status + ", [returnCode]->" + returnCode + ", " + "[message]->" + apiException.getMessage());
                } else {
                    LogUtil.e("C7SDK@PayApiImpl", "[QueryMissOrder 其他外部错误]");
                }
                LogUtil.i("C7SDK@PayApiImpl", "[QueryMissOrder End]");
            }
        });
    }

    /**
     * 仅消耗接口操作
     */
    private void consumeOnlyPurchase(Activity activity, final String cpOrderId, String purchaseToken) {
        // Consumes by token alone and never touches OrderManager; onQueryMissOrder uses it for
        // purchases whose payload matches no stored order.
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        // purchaseToken：支付成功时返回的用户购买凭证
        req.setPurchaseToken(purchaseToken);
        Task<ConsumeOwnedPurchaseResult> task = Iap.getIapClient(activity).consumeOwnedPurchase(req);
        task.addOnSuccessListener(new OnSuccessListener<ConsumeOwnedPurchaseResult>() {
            @Override
            public void onSuccess(ConsumeOwnedPurchaseResult result) {
                // 消耗成功。
                LogUtil.i("C7SDK@PayApiImpl", "[OnlyConsumeOwnedPurchase 消耗成功 CpOrderId]->" + cpOrderId);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failure is only logged; the purchase stays owned, so the next onQueryMissOrder
                // after its 60 s window offers it again.
                if (e instanceof IapApiException) {
                    IapApiException apiException = (IapApiException) e;
                    Status status = apiException.getStatus();
                    int returnCode = apiException.getStatusCode();
                    LogUtil.e("C7SDK@PayApiImpl", "[OnlyConsumeOwnedPurchase 消耗失败，status]->" + status + ", [returnCode]->" + returnCode + ", " + "[message]->" + apiException.getMessage());
                } else {
                    LogUtil.e("C7SDK@PayApiImpl", "[OnlyConsumeOwnedPurchase 消耗失败，其他外部错误]");
                }
            }
        });
    }
}
