/*
 * Stand-in for the channel ad SDK's reward video (our own small design): loadAd asks for a fill;
 * show puts a full-screen AdView on the activity, once per load, and reports opened, then rewarded
 * (the stand-in's video counts as watched once shown); its close button reports closed.
 */
package com.huawei.hms.ads;

import android.app.Activity;
import android.graphics.Color;

public class RewardAd {

    public interface LoadListener {
        void onRewardAdLoaded();

        void onRewardAdFailedToLoad(int errorCode);
    }

    public interface StatusListener {
        void onRewardAdOpened();

        /**
         * The SDK's onRewarded receives the Reward earned; here it carries nothing.
         */
        void onRewarded();

        void onRewardAdClosed();

        void onRewardAdFailedToShow(int errorCode);
    }

    private final String adId;
    private boolean loaded;

    /**
     * The SDK's constructor also takes a Context before the ad id.
     */
    public RewardAd(String adId) {
        this.adId = adId;
    }

    /** A loaded ad counts only while its pos id still fills (a test's setNoFill withdraws it). */
    public boolean isLoaded() {
        return loaded && HwAds.fillError(adId) == 0;
    }

    public void loadAd(final LoadListener listener) {
        HwAds.post(new Runnable() {
            @Override
            public void run() {
                int error = HwAds.fillError(adId);
                loaded = error == 0;
                if (loaded) {
                    listener.onRewardAdLoaded();
                } else {
                    listener.onRewardAdFailedToLoad(error);
                }
            }
        });
    }

    public void show(final Activity activity, final StatusListener listener) {
        HwAds.post(new Runnable() {
            @Override
            public void run() {
                if (!isLoaded()) {
                    listener.onRewardAdFailedToShow(HwAds.ERROR_NO_AD);
                    return;
                }
                loaded = false;
                AdView.showFullScreen(activity, "Reward video", Color.rgb(170, 40, 40), adId, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        listener.onRewardAdClosed();
                    }
                });
                listener.onRewardAdOpened();
                listener.onRewarded();
            }
        });
    }
}
