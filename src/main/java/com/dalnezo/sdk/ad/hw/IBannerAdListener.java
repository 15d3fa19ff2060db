/*
 * Banner ad callbacks: load, failure with an error code, open, click, leave, close.
 */
package com.dalnezo.sdk.ad.hw;

public interface IBannerAdListener {

    void onAdLoaded();

    void onAdFailed(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdLeave();

    void onAdClosed();
}
