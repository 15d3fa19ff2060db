/*
 * Generic backend result callback: a typed response on success, or an error code and message.
 */
package com.dalnezo.sdk.api;

public interface BaseBizResponseListener<T> {

    void onSuccess(T response);

    void onFailure(int errorCode, String errorMsg);
}
