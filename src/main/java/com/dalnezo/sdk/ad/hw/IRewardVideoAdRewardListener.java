/*
 * Single reward callback carrying a boolean isComplete flag.
 */
package com.dalnezo.sdk.ad.hw;

public interface IRewardVideoAdRewardListener {

    void onReward(boolean isComplete);
}
