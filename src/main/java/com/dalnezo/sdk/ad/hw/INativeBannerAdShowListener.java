/*
 * Native banner callbacks; these report onAdShowed where the others report an open event.
 */
package com.dalnezo.sdk.ad.hw;

public interface INativeBannerAdShowListener {

    void onAdLoaded();

    void onNoAd();

    void onAdFailed(int errorCode);

    void onAdShowed();

    void onAdClosed();

    void onAdClicked();
}
