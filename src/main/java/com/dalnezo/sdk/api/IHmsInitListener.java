/*
 * Init result callback, plus a separate anti-addiction callback that takes no arguments.
 */
package com.dalnezo.sdk.api;

public interface IHmsInitListener {

    void onSuccess();

    void onFailure(int errorCode, String errorMsg);

    void onAntiAddictionCallback();
}
