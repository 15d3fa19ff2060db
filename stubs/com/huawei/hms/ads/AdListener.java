/*
 * Stand-in for the channel ad SDK's ad callbacks (our own small design): every method is optional.
 */
package com.huawei.hms.ads;

/**
 * The HMS AdListener also has onAdImpression and onAdLeave, which this stub lacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }
}
