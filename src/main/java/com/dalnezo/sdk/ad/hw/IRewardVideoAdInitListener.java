/*
 * Reward video load result: loaded, or failed to load with an error code.
 */
package com.dalnezo.sdk.ad.hw;

public interface IRewardVideoAdInitListener {

    void onRewardedLoaded();

    void onRewardAdFailedToLoad(int errorCode);
}
