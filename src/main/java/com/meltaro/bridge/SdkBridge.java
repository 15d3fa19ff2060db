/*
 * Lists the calls the game layer makes into the SDK layer: init once with the Application,
 * lifecycle hooks, ads and their limits, display and vibration helpers, gift codes, event reports,
 * and the pay steps from opening a purchase to confirming delivery and recovering missed orders.
 */
package com.meltaro.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalnezo.pay.OrderInfo;
import com.dalnezo.pay.PayCallback;
import com.dalnezo.pay.PayQueryMissOrderListener;
import com.dalnezo.pay.PayResultCallback;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdRewardListener;
import com.dalnezo.sdk.mgr.GiftExchangeListener;

import org.json.JSONObject;

/**
 * What the game side asks of the channel SDK layer.
 */
public interface SdkBridge {

    void init(Application application);

    void onCreate(Activity activity);

    void onStart(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onDestroy(Context context);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onExitGame(Activity activity);

    JSONObject getConfig();

    /**
     * The parameters are named x and y, but C7SDK passes a Gravity value as the first and 0 as the
     * second.
     */
    void showBanner(int x, int y);

    void closeBanner();

    void showInterstitial(String source);

    void showRewardVideo(IRewardVideoAdRewardListener listener);

    int getRewardVideoLimit();

    void setDisplayScale(Activity activity, float scale);

    void vibrate(long duration);

    void exchangeGift(Context context, String exchangeCode, GiftExchangeListener listener);

    void reportEvent(Context context, String event);

    void reportEventPair(Context context, String event, String reserved);

    void reportEventDetail(Context context, String event, String reserved, Integer expire);

    void setChannelId(String channelId);

    void onPay(Activity activity, OrderInfo orderInfo, PayCallback callback);

    /**
     * Takes the result of the page that onPay started, exactly as the activity received it.
     * PayTest feeds request code 6666 here.
     */
    void onPayResult(Activity activity, int requestCode, int resultCode, Intent data, PayResultCallback callback);

    void onPaySendOk(Activity activity, String transactionId);

    void onQueryMissOrder(Activity activity, PayQueryMissOrderListener listener);
}
