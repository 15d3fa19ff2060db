/*
 * Declares the payment lifecycle: set up, start a purchase, forward the activity result, confirm
 * delivery and replay missed orders.
 */
package com.dalnezo.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * HuaweiPayApiImpl implements it and keeps its state between these calls in a static map and
 * OrderManager.
 */
public interface PayApiV2 {

    /** 初始化api*/
    void initialize(Context context);

    /** 发起支付 */
    void onPay(Activity activity, OrderInfo orderInfo, PayCallback callback);

    /** 支付结果回调 */
    void onPayResult(Activity activity, int requestCode, int resultCode, Intent data, PayResultCallback callback);

    /** 支付发货成功，通知sdk */
    void onPaySendOk(Activity activity, String cpOrderId);

    /** 查询漏单相关订单 */
    void onQueryMissOrder(Activity activity, PayQueryMissOrderListener listener);
}
