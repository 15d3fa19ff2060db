/*
 * Gets the outcome of an HttpUtils request on its worker thread: the body text or an error
 * message.
 */
package com.dalnezo.common.utils;

public interface HttpCallback {

    void onError(String errorMsg);

    void onSuccess(String data);
}
