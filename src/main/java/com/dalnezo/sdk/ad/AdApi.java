/*
 * Contract between the game bridge and the channel SDK, covering lifecycle forwarding,
 * game-service init and sign-in, several ad kinds, event reporting and gift codes. In AdApiImpl,
 * init must come first, setHmsInitListener must precede initHms and loadRewardVideoAd must precede
 * showRewardVideoAd. getCurrentPlayer must also succeed before exchangeGift can name the player.
 * Results come back through each call's listener; getSignInIntent is the only method that returns
 * a value.
 */
package com.dalnezo.sdk.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalnezo.common.internal.YmInitParam;
import com.dalnezo.sdk.ad.hw.IBannerAdListener;
import com.dalnezo.sdk.ad.hw.IInterstitialImageAdShowListener;
import com.dalnezo.sdk.ad.hw.IInterstitialVideoAdShowListener;
import com.dalnezo.sdk.ad.hw.INativeBannerAdShowListener;
import com.dalnezo.sdk.ad.hw.INativeInterstitialAdInitShowListener;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdInitListener;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdShowListener;
import com.dalnezo.sdk.api.IGetCurrentPlayerListener;
import com.dalnezo.sdk.api.IHmsInitListener;
import com.dalnezo.sdk.api.IHomeReceiverListener;
import com.dalnezo.sdk.api.ILoginListener;
import com.dalnezo.sdk.api.ISignInResultListener;
import com.dalnezo.sdk.mgr.GiftExchangeListener;

/**
 * The channel SDK layer: ads, game-service sign-in and events.
 */
public interface AdApi {

    /**
     * Called once with the application, before any activity call, since it opens the stored
     * settings.
     */
    void init(Application application, YmInitParam initParam);

    void onCreate(Activity activity);

    void onStart(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onDestroy(Context context);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onExitGame(Activity activity);

    void registerHomeReceiver(Activity activity, IHomeReceiverListener listener);

    void setHmsInitListener(Activity activity, IHmsInitListener listener);

    void initHms(Activity activity);

    void login(Activity activity, ILoginListener listener);

    /**
     * The game starts the returned intent for a result and passes the answer to
     * handleSignInResult.
     */
    Intent getSignInIntent(Activity activity);

    void handleSignInResult(Intent data, ISignInResultListener listener);

    void getCurrentPlayer(Activity activity, IGetCurrentPlayerListener listener);

    /**
     * loadAds fills only missing interstitial cache entries, while preloadAds first empties the
     * cache and then refills it.
     */
    void loadAds(Activity activity);

    void preloadAds(Activity activity);

    /** gravity is an android.view.Gravity value; y is an offset from that edge. */
    void showBannerAd(Activity activity, String posId, int gravity, int y, IBannerAdListener listener);

    void showNativeBannerAd(Activity activity, String posId, int gravity, int height, INativeBannerAdShowListener listener);

    /**
     * hideBanner and restoreBanner only toggle the visibility of the banners on screen;
     * hideTemplateBanner and hideNativeBanner remove one kind for good.
     */
    void hideBanner();

    void restoreBanner();

    void hideTemplateBanner(Activity activity);

    void hideNativeBanner(Activity activity);

    void showInterstitialImageAd(Activity activity, String posId, IInterstitialImageAdShowListener listener);

    void showInterstitialVideoAd(Activity activity, String posId, IInterstitialVideoAdShowListener listener);

    /** delay is in milliseconds. */
    void showNativeInterstitialAd(Activity activity, String posId, int delay, INativeInterstitialAdInitShowListener listener);

    void loadRewardVideoAd(Activity activity, String posId, IRewardVideoAdInitListener listener);

    /**
     * Takes no pos id: it shows the ad kept by the last loadRewardVideoAd.
     */
    void showRewardVideoAd(Activity activity, IRewardVideoAdShowListener listener);

    /**
     * scale multiplies the drawn size of ad views; 1 leaves them as laid out.
     */
    void setDisplayScale(Activity activity, float scale);

    void reportEvent(Context context, String event);

    void reportEventPair(Context context, String event, String reserved);

    void reportEventDetail(Context context, String event, String reserved, Integer expire);

    void setChannelId(String channelId);

    void exchangeGift(Context context, String exchangeCode, GiftExchangeListener listener);
}
