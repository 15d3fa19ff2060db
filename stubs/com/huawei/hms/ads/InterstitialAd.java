/*
 * Stand-in for the channel ad SDK's interstitial, image or video (our own small design): loadAd asks
 * for a fill; show puts a full-screen AdView on the activity, once per load, and reports
 * onAdOpened; its close button closes it.
 */
package com.huawei.hms.ads;

import android.app.Activity;
import android.graphics.Color;

/**
 * This stub has only a no-argument constructor, while the HMS InterstitialAd is created with a
 * Context.
 */
public class InterstitialAd {

    private String adId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** A loaded ad counts only while its pos id still fills (a test's setNoFill withdraws it). */
    public boolean isLoaded() {
        return loaded && HwAds.fillError(adId) == 0;
    }

    /**
     * The HMS InterstitialAd's loadAd takes an AdParam; this one takes none.
     */
    public void loadAd() {
        HwAds.post(new Runnable() {
            @Override
            public void run() {
                int error = HwAds.fillError(adId);
                loaded = error == 0;
                if (loaded) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailed(error);
                }
            }
        });
    }

    public void show(final Activity activity) {
        HwAds.post(new Runnable() {
            @Override
            public void run() {
                if (!isLoaded()) {
                    listener.onAdFailed(HwAds.ERROR_NO_AD);
                    return;
                }
                loaded = false;
                AdView.showFullScreen(activity, "Interstitial", Color.rgb(110, 50, 150), adId, listener);
                listener.onAdOpened();
            }
        });
    }
}
