/*
 * Sign-in result: success, or failure with a message string.
 */
package com.dalnezo.sdk.api;

public interface ISignInResultListener {

    void onSuccess();

    void onFailed(String message);
}
