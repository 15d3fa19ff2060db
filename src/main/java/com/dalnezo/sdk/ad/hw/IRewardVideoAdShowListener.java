/*
 * Reward video show callbacks: no ad, opened, rewarded, closed, or failed to show with a code.
 */
package com.dalnezo.sdk.ad.hw;

public interface IRewardVideoAdShowListener {

    void onNoAd();

    void onRewardAdOpened();

    void onRewarded();

    void onRewardAdClosed();

    void onRewardAdFailedToShow(int errorCode);
}
