/*
 * Stand-in for the channel in-app purchase SDK: result codes of a purchase page (values as the pay code's own switch cases use them).
 */
package com.huawei.hms.iap.entity;

/**
 * Only a few of the SDK's result codes are defined.
 */
public final class OrderStatusCode {

    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_FAILED = -1;
    /** The page gave no outcome. */
    public static final int ORDER_STATE_DEFAULT_CODE = 1;
    public static final int ORDER_STATE_CANCEL = 60000;
    public static final int ORDER_PRODUCT_OWNED = 60051;

    private OrderStatusCode() {
    }
}
