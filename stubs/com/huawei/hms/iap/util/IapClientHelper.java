/*
 * Stand-in for the channel in-app purchase SDK's helper that reads a purchase page's result.
 */
package com.huawei.hms.iap.util;

import android.content.Intent;

import com.huawei.hms.iap.entity.OrderStatusCode;

public final class IapClientHelper {

    /** Extras of a purchase page result (our own names). */
    public static final String EXTRA_RETURN_CODE = "iap.returnCode";
    public static final String EXTRA_PURCHASE_DATA = "iap.purchaseData";
    public static final String EXTRA_SIGNATURE = "iap.signature";
    public static final String EXTRA_ERR_MSG = "iap.errMsg";

    private IapClientHelper() {
    }

    /** The page's return code; a result without one had no outcome. */
    public static int parseRespCodeFromIntent(Intent data) {
        if (data == null) {
            return OrderStatusCode.ORDER_STATE_DEFAULT_CODE;
        }
        return data.getIntExtra(EXTRA_RETURN_CODE, OrderStatusCode.ORDER_STATE_DEFAULT_CODE);
    }
}
