/*
 * Callback for a gift code exchange: a gift on success, or an error code and message.
 */
package com.dalnezo.sdk.mgr;

public interface GiftExchangeListener {

    /** The gift that the code was exchanged for, as the backend names it. */
    void onSuccess(String gift);

    void onFailure(int errorCode, String errorMsg);
}
