/*
 * Login result: success with no data, or failure carrying the exception.
 */
package com.dalnezo.sdk.api;

public interface ILoginListener {

    void onFailure(Exception ex);

    void onSuccess();
}
