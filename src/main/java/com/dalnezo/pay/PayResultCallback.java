/*
 * Two outcomes: success with the order, or failure with a code, message and order.
 */
package com.dalnezo.pay;

/** The outcome of the purchase page. */
public interface PayResultCallback {

    void success(OrderInfo orderInfo);

    void fail(int code, String msg, OrderInfo orderInfo);
}
