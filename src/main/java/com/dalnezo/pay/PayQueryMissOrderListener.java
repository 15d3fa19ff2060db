/*
 * Single-method listener that receives one OrderInfo per call.
 */
package com.dalnezo.pay;

/** Gets each paid order whose goods were never given. */
public interface PayQueryMissOrderListener {

    void missOrder(OrderInfo orderInfo);
}
