/*
 * Implements AdApi over the channel ad SDK and game service, and keeps the state those calls
 * share. That state is the interstitials loaded ahead, the template and native banners on screen,
 * the pending reward ad, the display scale, the current player id and the home-key receiver. View
 * and cache changes requested by the game go through runOnMain, which puts them on the main
 * thread. Gift exchange results arrive on the HttpUtils worker thread. Of the lifecycle calls,
 * only onDestroy does more than log.
 */
package com.dalnezo.sdk.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import com.dalnezo.common.internal.YmInitParam;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.SettingSp;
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
import com.dalnezo.sdk.mgr.EventLogManager;
import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.sdk.api.BaseResponse;
import com.meltaro.AdConfig;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.BannerView;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.InterstitialAd;
import com.huawei.hms.ads.NativeView;
import com.huawei.hms.ads.RewardAd;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import com.dalnezo.player.PlayerInfo;
import com.huawei.hms.jos.GameService;
import com.huawei.hms.jos.Player;
import com.huawei.hms.jos.PlayerService;
import com.huawei.hms.jos.ResultListener;
import com.huawei.hms.jos.SignInService;
import com.dalnezo.sdk.mgr.ProtocolConfigManager;

/**
 * The channel SDK layer over the channel's ad SDK and game service.
 */
public class AdApiImpl implements AdApi {
    /**
     * exchangeGift posts here; HttpUtils.resolve redirects it when the backend system property is
     * set.
     */
    private static final String GIFT_EXCHANGE_URL = "https://payapi-sandbox.publisher-a.example/legend/hwApkGamerApi/v1/gift/exchange";
    /** Interstitials (image, video) loaded ahead of their show, by pos id. */
    private final Map<String, InterstitialAd> interstitialCache = new HashMap<>();
    /**
     * The template banner now attached, set only once a new banner has loaded; cleared by its own
     * close or by hideTemplateBanner.
     */
    private BannerView bannerView;
    /**
     * Same role for the native banner: replaced on each successful load, cleared on close or by
     * hideNativeBanner.
     */
    private NativeView nativeBannerView;
    /**
     * The reward ad from the latest loadRewardVideoAd, loaded or still loading. A new load
     * replaces it and showRewardVideoAd clears it, so each ad is shown at most once.
     */
    private RewardAd rewardAd;
    /**
     * Applied to each ad view as it is added, and to both banners whenever setDisplayScale changes
     * it; 1 means no scaling.
     */
    private float displayScale = 1f;
    /** The game service's current player, set by getCurrentPlayer; the gift exchange names it. */
    private String playerId;
    private static final String TAG = "C7SDK@AdApiImpl";
    /**
     * initHms reads this when it is called, so setHmsInitListener must come first; with no
     * listener set, the game service's answer has nobody to reach and the call fails.
     */
    private IHmsInitListener hmsInitListener;
    private BroadcastReceiver homeReceiver;
    /**
     * The context the receiver was registered on, kept because unregistering must go through that
     * same context.
     */
    private Context homeReceiverContext;

    @Override
    public void init(Application application, YmInitParam initParam) {
        // Must come first: setStringValue below and every later SettingSp read need the
        // preferences opened here.
        SettingSp.getInstance().init(application);
        // The log flag is applied before the loading steps below, so their messages follow it.
        LogUtil.setEnabled(initParam.isEnableLog());
        // ProtocolConfigManager.getCpName reads the game cp under this key.
        SettingSp.getInstance().setStringValue("game_cp_name", initParam.getGameCp());
        if (initParam.isEnableAdManager()) {
            AdManager.getInstance().load();
        }
        ProtocolConfigManager.getInstance().loadProtocolConfig(application);
        HwAds.init(application);
    }

    @Override
    public void onCreate(Activity activity) {
        LogUtil.i(TAG, "onCreate " + activity.getClass().getSimpleName());
    }

    @Override
    public void onStart(Context context) {
        LogUtil.i(TAG, "onStart");
    }

    @Override
    public void onResume(Context context) {
        LogUtil.i(TAG, "onResume");
    }

    @Override
    public void onPause(Context context) {
        LogUtil.i(TAG, "onPause");
    }

    @Override
    public void onDestroy(Context context) {
        // Removes the home-key receiver registered on the activity.
        unregisterHomeReceiver();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    @Override
    public void onExitGame(Activity activity) {
        // The game activity is the game: finishing it ends the game.
        activity.finish();
    }

    @Override
    public void registerHomeReceiver(Activity activity, final IHomeReceiverListener listener) {
        // Stored in a field so that onDestroy can unregister it.
        homeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The system closes its dialogs for several reasons; "homekey" is the home key.
                if ("homekey".equals(intent.getStringExtra("reason"))) {
                    LogUtil.i(TAG, "home key");
                    listener.onHomeKey();
                }
            }
        };
        homeReceiverContext = activity;
        activity.registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * A no-op when nothing is registered, so onDestroy may run without a prior
     * registerHomeReceiver; clearing both fields makes a second call do nothing too.
     */
    private void unregisterHomeReceiver() {
        if (homeReceiver != null) {
            homeReceiverContext.unregisterReceiver(homeReceiver);
            homeReceiver = null;
            homeReceiverContext = null;
        }
    }

    @Override
    public void setHmsInitListener(Activity activity, IHmsInitListener listener) {
        this.hmsInitListener = listener;
    }

    @Override
    public void initHms(Activity activity) {
        // Copied at call time, so a later setHmsInitListener does not redirect the answers of an
        // init already under way.
        final IHmsInitListener listener = hmsInitListener;
        GameService.init(activity, new GameService.InitListener() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "game service init ok");
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }

            @Override
            public void onAntiAddictionExit() {
                listener.onAntiAddictionCallback();
            }
        });
    }

    @Override
    public void login(Activity activity, final ILoginListener listener) {
        // Signs in without showing any UI. The account player id it returns is not passed on, and
        // a failure becomes an Exception whose message carries the code and text.
        SignInService.silentSignIn(activity, new ResultListener<String>() {
            @Override
            public void onSuccess(String accountPlayerId) {
                LogUtil.i(TAG, "silent sign-in ok");
                listener.onSuccess();
            }

            @Override
            public void onFailure(int code, String message) {
                listener.onFailure(new Exception("silent sign-in failed: " + code + " " + message));
            }
        });
    }

    @Override
    public Intent getSignInIntent(Activity activity) {
        return SignInService.getSignInIntent(activity);
    }

    @Override
    public void handleSignInResult(Intent data, ISignInResultListener listener) {
        // Any null parse result, whether from a cancel or an error, is reported as the same
        // failure text.
        if (SignInService.parseSignInResult(data) == null) {
            listener.onFailed("sign-in cancelled or failed");
        } else {
            listener.onSuccess();
        }
    }

    @Override
    public void getCurrentPlayer(Activity activity, final IGetCurrentPlayerListener listener) {
        PlayerService.getCurrentPlayer(activity, new ResultListener<Player>() {
            @Override
            public void onSuccess(Player player) {
                // Remembered so exchangeGift can send it; null until a player has been fetched.
                playerId = player.playerId;
                PlayerInfo info = new PlayerInfo();
                info.setPlayerId(player.playerId);
                info.setOpenId(player.openId);
                info.setDisplayName(player.displayName);
                info.setSignTs(player.signTs);
                info.setPlayerSign(player.playerSign);
                info.setOpenIdSign(player.openIdSign);
                info.setHiResImageUri(player.imageUri);
                info.setLevel(player.level);
                listener.onSuccess(info);
            }

            @Override
            public void onFailure(int code, String message) {
                listener.onFailure(code, message);
            }
        });
    }

    @Override
    public void loadAds(Activity activity) {
        // Loads each interstitial that is not cached; a shown or failed one has left the cache.
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Both ids come from AdConfig. If they are equal, the second pass finds the first
                // already cached and loads nothing more.
                for (String posId : new String[]{AdConfig.getInterstitialPosId(), AdConfig.getInterstitialVideoPosId()}) {
                    if (!interstitialCache.containsKey(posId)) {
                        cacheInterstitial(posId);
                    }
                }
            }
        });
    }

    @Override
    public void preloadAds(final Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Ads cached for an earlier activity are dropped and loaded again for this one.
                interstitialCache.clear();
                // loadAds calls runOnMain again, which runs at once here on the main thread, so
                // the clear above always happens before the new loads start.
                loadAds(activity);
            }
        });
    }

    private void cacheInterstitial(final String posId) {
        // One ad per pos id. The put comes before loadAd, so a failure reported during the load
        // still finds this entry to remove.
        final InterstitialAd ad = new InterstitialAd();
        ad.setAdId(posId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailed(int errorCode) {
                LogUtil.w(TAG, "preload " + posId + " failed: " + errorCode);
                // Only this same instance is removed, so a late failure of an ad dropped by
                // preloadAds does not evict the newer ad cached under that pos id.
                if (interstitialCache.get(posId) == ad) {
                    interstitialCache.remove(posId);
                }
            }
        });
        interstitialCache.put(posId, ad);
        ad.loadAd();
    }

    @Override
    public void showBannerAd(final Activity activity, final String posId, final int gravity, final int y, final IBannerAdListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A fresh BannerView is made on each call. The one on screen stays until this one
                // loads, and a failed load leaves it in place.
                final BannerView banner = new BannerView(activity);
                banner.setAdId(posId);
                banner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // The new banner replaces the one on screen; y is the offset from its edge.
                        removeAdView(bannerView);
                        bannerView = banner;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
                        // The mask keeps only the vertical part of gravity. TOP|CENTER_HORIZONTAL
                        // with y = 20 sets a 20 px top margin; BOTTOM, CENTER_VERTICAL or no
                        // vertical gravity set a bottom margin instead.
                        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
                            params.topMargin = y;
                        } else {
                            params.bottomMargin = y;
                        }
                        addAdView(activity, banner, params);
                        listener.onAdLoaded();
                    }

                    @Override
                    public void onAdFailed(int errorCode) {
                        listener.onAdFailed(errorCode);
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        // When an older banner closes after a newer one took its place, the field
                        // stays on the newer one.
                        if (bannerView == banner) {
                            bannerView = null;
                        }
                        listener.onAdClosed();
                    }
                });
                banner.loadAd();
            }
        });
    }

    @Override
    public void showNativeBannerAd(final Activity activity, final String posId, final int gravity, final int height, final INativeBannerAdShowListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // A fresh NativeView is made on each call. It goes on screen only once it loads,
                // full width and height pixels tall, and then replaces the previous native banner.
                final NativeView banner = new NativeView(activity);
                banner.setAdId(posId);
                banner.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // onAdLoaded is sent before the view is attached and onAdShowed right
                        // after, so the game always sees them in that order.
                        listener.onAdLoaded();
                        removeAdView(nativeBannerView);
                        nativeBannerView = banner;
                        addAdView(activity, banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity));
                        listener.onAdShowed();
                    }

                    @Override
                    public void onAdFailed(int errorCode) {
                        // A no-fill error code goes to onNoAd; every other code goes to
                        // onAdFailed.
                        if (errorCode == HwAds.ERROR_NO_AD) {
                            listener.onNoAd();
                        } else {
                            listener.onAdFailed(errorCode);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        if (nativeBannerView == banner) {
                            nativeBannerView = null;
                        }
                        listener.onAdClosed();
                    }
                });
                banner.loadAd();
            }
        });
    }

    @Override
    public void hideBanner() {
        setBannersVisibility(View.GONE);
    }

    /**
     * Only visibility changes. The views stay attached and referenced, so restoreBanner shows the
     * same ones again, and GONE frees their layout space meanwhile. A banner that loads later is
     * added visible regardless.
     */
    private void setBannersVisibility(final int visibility) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                for (View banner : new View[]{bannerView, nativeBannerView}) {
                    if (banner != null) {
                        banner.setVisibility(visibility);
                    }
                }
            }
        });
    }

    @Override
    public void restoreBanner() {
        setBannersVisibility(View.VISIBLE);
    }

    @Override
    public void hideTemplateBanner(Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Detaches and forgets the banner, so unlike hideBanner it cannot be restored; a
                // new showBannerAd is needed.
                removeAdView(bannerView);
                bannerView = null;
            }
        });
    }

    @Override
    public void hideNativeBanner(Activity activity) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                removeAdView(nativeBannerView);
                nativeBannerView = null;
            }
        });
    }

    @Override
    public void showInterstitialImageAd(Activity activity, String posId, final IInterstitialImageAdShowListener listener) {
        // The image and video wrappers map the same way: a no-fill error becomes onNoAd, and the
        // other events pass through one for one.
        showInterstitial(activity, posId, new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailed(int errorCode) {
                if (errorCode == HwAds.ERROR_NO_AD) {
                    listener.onNoAd();
                } else {
                    listener.onAdFailed(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
    }

    /**
     * Shows the ad cached for posId when it has loaded, otherwise loads one and shows it.
     */
    private void showInterstitial(final Activity activity, final String posId, final AdListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The entry is removed even when its ad has not loaded yet. That ad is then
                // dropped and a new one loaded, and the pos id stays uncached until loadAds or
                // preloadAds runs again.
                InterstitialAd cached = interstitialCache.remove(posId);
                final InterstitialAd ad = cached != null && cached.isLoaded() ? cached : new InterstitialAd();
                ad.setAdId(posId);
                AdListener showOnLoad = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        listener.onAdLoaded();
                        ad.show(activity);
                    }

                    @Override
                    public void onAdFailed(int errorCode) {
                        listener.onAdFailed(errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        listener.onAdOpened();
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        listener.onAdClosed();
                    }
                };
                // Replaces the cache listener, so cacheInterstitial's failure handler no longer
                // applies to this ad.
                ad.setAdListener(showOnLoad);
                if (ad == cached) {
                    // A ready cached ad takes the same onAdLoaded path as a fresh load, so in both
                    // cases the game gets onAdLoaded and then the show.
                    showOnLoad.onAdLoaded();
                } else {
                    ad.loadAd();
                }
            }
        });
    }

    @Override
    public void showInterstitialVideoAd(Activity activity, String posId, final IInterstitialVideoAdShowListener listener) {
        showInterstitial(activity, posId, new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailed(int errorCode) {
                if (errorCode == HwAds.ERROR_NO_AD) {
                    listener.onNoAd();
                } else {
                    listener.onAdFailed(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                listener.onAdOpened();
            }

            @Override
            public void onAdClicked() {
                listener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });
    }

    @Override
    public void showNativeInterstitialAd(final Activity activity, final String posId, final int delay, final INativeInterstitialAdInitShowListener listener) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // The full-screen ad is kept in no field, so once shown it is not reached by
                // hideNativeBanner, hideBanner or setDisplayScale.
                final NativeView ad = new NativeView(activity);
                ad.setAdId(posId);
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        listener.onAdLoaded();
                        // The loaded ad goes on screen after the delay.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Added over the whole content at the current display scale. With
                                // a delay of 0 this still runs on a later pass of the main loop,
                                // after onAdLoaded has returned.
                                addAdView(activity, ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                listener.onAdOpened();
                            }
                        }, delay);
                    }

                    @Override
                    public void onAdFailed(int errorCode) {
                        if (errorCode == HwAds.ERROR_NO_AD) {
                            listener.onNoAd();
                        } else {
                            listener.onAdFailed(errorCode);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        listener.onAdClicked();
                    }

                    @Override
                    public void onAdClosed() {
                        listener.onAdClosed();
                    }
                });
                ad.loadAd();
            }
        });
    }

    @Override
    public void loadRewardVideoAd(Activity activity, String posId, final IRewardVideoAdInitListener listener) {
        // Not wrapped in runOnMain. The field is set before loading finishes, so a show called
        // before the load ends reports onNoAd and keeps the ad for a later show.
        final RewardAd ad = new RewardAd(posId);
        rewardAd = ad;
        ad.loadAd(new RewardAd.LoadListener() {
            @Override
            public void onRewardAdLoaded() {
                listener.onRewardedLoaded();
            }

            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                listener.onRewardAdFailedToLoad(errorCode);
            }
        });
    }

    @Override
    public void showRewardVideoAd(Activity activity, final IRewardVideoAdShowListener listener) {
        final RewardAd ad = rewardAd;
        if (ad == null || !ad.isLoaded()) {
            listener.onNoAd();
            return;
        }
        // Cleared before the show, so a second call without a new load gets onNoAd.
        rewardAd = null;
        ad.show(activity, new RewardAd.StatusListener() {
            @Override
            public void onRewardAdOpened() {
                listener.onRewardAdOpened();
            }

            @Override
            public void onRewarded() {
                listener.onRewarded();
            }

            @Override
            public void onRewardAdClosed() {
                listener.onRewardAdClosed();
            }

            @Override
            public void onRewardAdFailedToShow(int errorCode) {
                listener.onRewardAdFailedToShow(errorCode);
            }
        });
    }

    @Override
    public void setDisplayScale(Activity activity, final float scale) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Stored first so that views added later use it. Banners on screen change at once,
                // scaling about their pivot, which defaults to the view centre: 0.5 draws them at
                // half size.
                displayScale = scale;
                for (View banner : new View[]{bannerView, nativeBannerView}) {
                    if (banner != null) {
                        banner.setScaleX(scale);
                        banner.setScaleY(scale);
                    }
                }
            }
        });
    }

    /** Puts an ad view on the activity's content, at the display scale. */
    private void addAdView(Activity activity, View view, FrameLayout.LayoutParams params) {
        // The scale is set before the view is attached, so it never appears at another size.
        view.setScaleX(displayScale);
        view.setScaleY(displayScale);
        activity.addContentView(view, params);
    }

    private static void removeAdView(View view) {
        // A null view, or one without a ViewGroup parent, is ignored, so callers can pass the
        // field before any banner exists.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** View work runs on the main thread; the game and BridgeService's timers call from others. */
    private static void runOnMain(Runnable task) {
        // On the main thread the task runs at once, in order with the caller. From any other
        // thread it is queued, and the call returns before the task runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    @Override
    public void reportEvent(Context context, String event) {
        // The context parameter is unused; the three report methods only forward their arguments
        // to EventLogManager.
        EventLogManager.getInstance().report(event);
    }

    @Override
    public void reportEventPair(Context context, String event, String reserved) {
        EventLogManager.getInstance().report(event, reserved);
    }

    @Override
    public void reportEventDetail(Context context, String event, String reserved, Integer expire) {
        EventLogManager.getInstance().report(event, reserved, expire);
    }

    @Override
    public void setChannelId(String channelId) {
        EventLogManager.getInstance().setChannelId(channelId);
    }

    @Override
    public void exchangeGift(Context context, String exchangeCode, final GiftExchangeListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("exchangeCode", exchangeCode);
            // Null until getCurrentPlayer succeeds. JSONObject.put with null removes the key, so
            // the body is then sent without playerId.
            body.put("playerId", playerId);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
        HttpUtils.sendPost(GIFT_EXCHANGE_URL, body, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                // -1 marks a request with no usable envelope, from a network failure or unreadable
                // text; these callbacks run on the HttpUtils worker thread.
                listener.onFailure(-1, errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                BaseResponse response = HttpUtils.createAPIResult(data);
                if (response == null) {
                    listener.onFailure(-1, "invalid response");
                    return;
                }
                // Every code but 0, the expired-token code included, goes to onFailure with the
                // envelope's code and message.
                if (response.getCode() != HttpUtils.CODE_OK) {
                    listener.onFailure(response.getCode(), response.getMsg());
                    return;
                }
                try {
                    // data is URL-encoded JSON: {"gift": ...}
                    JSONObject gift = new JSONObject(URLDecoder.decode(response.getData(), "UTF-8"));
                    // optString gives the gift value as text, or an empty string when the decoded
                    // object has no gift key.
                    listener.onSuccess(gift.optString("gift"));
                } catch (Exception e) {
                    listener.onFailure(-1, "invalid gift data: " + e.getMessage());
                }
            }
        });
    }

}
