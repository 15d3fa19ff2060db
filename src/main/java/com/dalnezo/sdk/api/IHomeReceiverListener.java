/*
 * Single callback raised when the home key is detected.
 */
package com.dalnezo.sdk.api;

public interface IHomeReceiverListener {

    void onHomeKey();
}
