/*
 * Native interstitial callbacks: load, no ad, failure with a code, open, click, close.
 */
package com.dalnezo.sdk.ad.hw;

public interface INativeInterstitialAdInitShowListener {

    void onAdLoaded();

    void onNoAd();

    void onAdFailed(int errorCode);

    void onAdOpened();

    void onAdClicked();

    void onAdClosed();
}
