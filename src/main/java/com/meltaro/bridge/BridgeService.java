/*
 * Connects a game's SdkBridge calls to the ad, payment, login and event-reporting components, and
 * drives startup from the activity lifecycle. onCreate builds a full-screen loading overlay and
 * starts a 2-second timer; after that timer, HMS init, sign-in, player lookup and player
 * verification run in turn, and enterGame removes the overlay. Banners and interstitials are
 * chosen by strategy values read from AdManager, with native and template formats falling back to
 * each other on no-fill or failure. Repeating main-thread runnables refresh banners and show timed
 * interstitials. Login flags, reward state and counters are static and so shared by all instances,
 * while the activity, handler, views and runnables belong to each instance and are set up in
 * onCreate.
 */
package com.meltaro.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.meltaro.AdConfig;
import com.dalnezo.common.internal.YmInitParam;
import com.dalnezo.common.utils.DisplayUtil;
import com.dalnezo.common.utils.JniUtil;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.MD5Util;
import com.dalnezo.common.utils.SDKUtils;
import com.dalnezo.common.utils.SettingSp;
import com.dalnezo.pay.OrderInfo;
import com.dalnezo.pay.PayApiV2;
import com.dalnezo.pay.PayApiV2Impl;
import com.dalnezo.pay.PayCallback;
import com.dalnezo.pay.PayQueryMissOrderListener;
import com.dalnezo.pay.PayResultCallback;
import com.dalnezo.player.PlayerInfo;
import com.dalnezo.player.PlayerManager;
import com.dalnezo.sdk.ad.AdApi;
import com.dalnezo.sdk.ad.AdApiImpl;
import com.dalnezo.sdk.ad.AdManager;
import com.dalnezo.sdk.ad.BannerStrategy;
import com.dalnezo.sdk.ad.InsertStrategy;
import com.dalnezo.sdk.ad.hw.IBannerAdListener;
import com.dalnezo.sdk.ad.hw.IInterstitialImageAdShowListener;
import com.dalnezo.sdk.ad.hw.IInterstitialVideoAdShowListener;
import com.dalnezo.sdk.ad.hw.INativeBannerAdShowListener;
import com.dalnezo.sdk.ad.hw.INativeInterstitialAdInitShowListener;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdInitListener;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdRewardListener;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdShowListener;
import com.dalnezo.sdk.api.BaseBizResponseListener;
import com.dalnezo.sdk.api.CheckPlayerSignResponse;
import com.dalnezo.sdk.api.IGetCurrentPlayerListener;
import com.dalnezo.sdk.api.IHmsInitListener;
import com.dalnezo.sdk.api.IHomeReceiverListener;
import com.dalnezo.sdk.api.ILoginListener;
import com.dalnezo.sdk.api.ISignInResultListener;
import com.dalnezo.sdk.channel.huawei.unionads.R;
import com.dalnezo.sdk.mgr.EventLogManager;
import com.dalnezo.sdk.mgr.GiftExchangeListener;
import com.dalnezo.sdk.mgr.LoginAuthManager;

import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeService implements SdkBridge {

    /**
     * Log tag used by logInfo, logError and notifyUnityLogin.
     */
    private static final String TAG = "C7SDK@BridgeService";
    /**
     * Single facade that ads, sign-in, HMS init, events and lifecycle forwarding all go through;
     * it is created in the static block, so it exists before any instance.
     */
    private static AdApi adApi;
    private static PayApiV2 payApi;
    /**
     * Set true by a successful HMS init and reset to false by the home-key listener, so the next
     * onResume, through initAds, runs initHms again.
     */
    private static boolean hmsInitialized;
    /**
     * Player ID cached from getCurrentPlayer; while it is empty, a successful HMS init calls login
     * instead of enterGame.
     */
    private static String playerId;
    /**
     * Stays true until the start timer in onCreate fires onInitTimeout; while it is true, initAds
     * only loads ads and never starts HMS init, so the first init waits at least 2 seconds after
     * onCreate.
     */
    private static boolean initPending = true;
    /**
     * Set by the two verification-success paths and cleared when the sign-in tip dialog opens;
     * initHms reads it to choose between login and enterGame.
     */
    private static boolean loggedIn;
    /**
     * "GAME" when the game asks for a banner and "SDK" while the refresh task shows one;
     * showBanner sets bannerRefreshing only in the "GAME" scene, and closeBanner puts it back to
     * "GAME".
     */
    private static String adScene;
    /**
     * Gates both the periodic banner refresh and the banner restore after an interstitial;
     * onResume, closeBanner, onStart and game-scene showBanner calls set it.
     */
    private static boolean bannerRefreshing;
    /**
     * Set by preloadRewardVideo's callbacks and cleared once a video closes or fails to show;
     * showRewardVideo refuses to play while it is false.
     */
    private static boolean rewardVideoLoaded;
    /**
     * Reset at the start of each showRewardVideo call and set by onRewarded; it is the value
     * handed to the listener when the video ends.
     */
    private static boolean rewarded;
    /**
     * True only after a reward video closes normally; onInterstitialClosed reads it to skip the
     * chained second interstitial, then clears it.
     */
    private static boolean rewardClosed;
    /**
     * Starts at 1 and its parity picks the interstitial shown after a reward video when insert
     * frequency is 2: odd gives a template and even gives a native one.
     */
    private static int rewardCloseCount;
    /**
     * Starts at 1 and is incremented after each showInterstitial call that passes all gates;
     * showInterstitialAd takes it modulo the two frequencies below.
     */
    private static int insertCount;
    /**
     * Copied from AdManager only when the server value is positive, so a later zero or negative
     * value keeps the last positive one; 0 means never.
     */
    private static int insertVideoFrequency;
    private static int insertBlendRewardFrequency;
    /**
     * Set once in onCreate when the interstitial strategy is NATIVE_TEMPLATE; when it is set, an
     * opening interstitial hides the banner and a closing one restores it.
     */
    private static boolean nativeInsertFirst;

    private Activity activity;
    private Handler handler;
    /**
     * The runnables are kept in fields so onDestroy can remove them from the handler.
     */
    private Runnable layoutTask;
    private Runnable enterGameTask;
    private Runnable bannerTask;
    private Runnable interstitialTask;
    /**
     * Banner refresh period in milliseconds, never below 15000.
     */
    private long bannerRefreshMillis;
    private long interstitialIntervalMillis;
    /**
     * Time of the last showInterstitial call that got past the 1-second debounce.
     */
    private long lastInterstitialTime;
    /**
     * Passed to the native banner in place of the y coordinate; the 200 set in the constructor is
     * replaced from AdConfig in onCreate.
     */
    private int nativeBannerHeight;
    /**
     * Round-robin toggles; each starts true, so the first round-robin pick is the native format.
     */
    private boolean bannerToggle;
    private boolean insertToggle;
    private FrameLayout rootLayout;
    private FrameLayout loadingOverlay;
    private TextView loadingText;
    private Runnable loadingDotsTask;
    /**
     * Number of dots after the loading text; it cycles 1, 2, 3, 0.
     */
    private int loadingDotCount;
    /**
     * Source tag of the current interstitial, set by showInterstitial and cleared in
     * onInterstitialClosed; only six named sources chain a second interstitial.
     */
    private static String interstitialSource;
    /**
     * Keeps the sign-in tip dialog to one instance when several failure callbacks arrive.
     */
    private static boolean signInTipShowing;

    static {
        // Runs once when the class is loaded, so these values last for the whole process and are
        // not reset when the activity is recreated.
        adApi = new AdApiImpl();
        payApi = new PayApiV2Impl();
        hmsInitialized = false;
        initPending = true;
        loggedIn = false;
        adScene = "GAME";
        bannerRefreshing = false;
        rewardVideoLoaded = false;
        rewarded = false;
        rewardClosed = false;
        rewardCloseCount = 1;
        insertCount = 1;
        insertVideoFrequency = 0;
        insertBlendRewardFrequency = 0;
        nativeInsertFirst = false;
        interstitialSource = "";
        signInTipShowing = false;
    }

    public BridgeService() {
        lastInterstitialTime = 0;
        nativeBannerHeight = 200;
        bannerToggle = true;
        insertToggle = true;
    }

    /**
     * 初始化广告
     */
    private void initAds() {
        // Called from onResume and from HMS init success. When the HMS success callback calls it,
        // hmsInitialized is already true, so it does not loop back into initHms.
        try {
            if (!hmsInitialized && !initPending) {
                initHms();
            }
            adApi.loadAds(activity);
        } catch (Exception e) {
            logError(e.getMessage());
        }
    }

    /**
     * 播放插屏
     */
    private void showInterstitialAd() {
        // A status of 1 turns on the frequency mix. For example, with a blend frequency of 3 and a
        // video frequency of 2, insertCount 6 plays a reward video (checked first), 4 plays a
        // video interstitial, and 5 falls through to the strategy.
        if (AdManager.getInstance().getInsertVideoStatus() == 1) {
            if (AdManager.getInstance().getInsertVideoFrequency() > 0) {
                insertVideoFrequency = AdManager.getInstance().getInsertVideoFrequency();
            }
            if (AdManager.getInstance().getInsertBlendRewardVideoFrequency() > 0) {
                insertBlendRewardFrequency = AdManager.getInstance().getInsertBlendRewardVideoFrequency();
            }

            if (!TextUtils.isEmpty(AdConfig.getRewardVideoPosId()) && insertBlendRewardFrequency > 0 && insertCount % insertBlendRewardFrequency == 0) {
                // A null listener means nobody receives the reward result; the video still goes
                // through the normal reward close handling.
                showRewardVideo(null);
            } else if (!TextUtils.isEmpty(AdConfig.getInterstitialVideoPosId()) && insertVideoFrequency > 0 && insertCount % insertVideoFrequency == 0) {
                showVideoInterstitial();
            } else {
                showInterstitialByStrategy();
            }
        } else {
            showInterstitialByStrategy();
        }
    }

    //按插屏策略展示
    private void showInterstitialByStrategy() {
        logInfo("按广告策略展示插屏广告");
        int interstitialStrategy = AdManager.getInstance().getInsertStrategy();
        logInfo("IntersStrategy->" + interstitialStrategy);
        if (interstitialStrategy == InsertStrategy.NATIVE_TEMPLATE.getValue()) { //原生转插屏
            showNativeInterstitial();
        } else if (interstitialStrategy == InsertStrategy.TEMPLATE_NATIVE.getValue()) { //插屏转原生
            showTemplateInterstitial();
        } else if (interstitialStrategy == InsertStrategy.ROUND_ROBIN.getValue()) { //原生与插屏轮询
            if (insertToggle) {
                showNativeInterstitial();
            } else {
                showTemplateInterstitial();
            }
            insertToggle = !insertToggle;
        } else if (interstitialStrategy == InsertStrategy.RANDOM.getValue()) { //原生与插屏随机出现
            // randomPercent returns 1 to 100, so a rate of 30 gives native on rolls 1 to 30 and
            // template on 31 to 100; a rate of 0 always gives template and a rate of 100 always
            // gives native.
            int strategyPercent = AdManager.getInstance().getNativeInsertShowRate();
            if (randomPercent() > strategyPercent) {
                showTemplateInterstitial();
            } else {
                showNativeInterstitial();
            }
        } else { //默认
            showTemplateInterstitial();
        }
    }

    /**
     * 展示模版插屏
     */
    private void showTemplateInterstitial() {
        if (activity == null) {
            logError("mActivity is null");
            return;
        }

        if (adApi == null) {
            logError("adApi is null");
            return;
        }

        // Falls back to a native interstitial only under TEMPLATE_NATIVE, and the native path
        // falls back to template only under NATIVE_TEMPLATE, so while the strategy stays the same
        // one request produces at most one fallback.
        adApi.showInterstitialImageAd(activity, AdConfig.getInterstitialPosId(), new IInterstitialImageAdShowListener() {
            @Override
            public void onAdLoaded() {
                logInfo("InterstitialImageAd->loaded");
            }

            @Override
            public void onNoAd() {
                logInfo("InterstitialImageAd->onNoAd");
                EventLogManager.getInstance().reportXAdInterstitialTemplateError(AdConfig.getInterstitialPosId(), "NoAd");
                if (AdManager.getInstance().getInsertStrategy() == InsertStrategy.TEMPLATE_NATIVE.getValue()) {
                    showNativeInterstitial();
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                logError("InterstitialImageAd->load failed with error code: " + errorCode);
                EventLogManager.getInstance().reportXAdInterstitialTemplateError(AdConfig.getInterstitialPosId(), "errorCode:" + errorCode);
                if (AdManager.getInstance().getInsertStrategy() == InsertStrategy.TEMPLATE_NATIVE.getValue()) {
                    showNativeInterstitial();
                }
            }

            @Override
            public void onAdOpened() {
                logInfo("InterstitialImageAd->onAdOpened");
                onInterstitialOpened();
                // This stored show time is what showInterstitial compares with the native insert
                // interval, and it persists across app restarts.
                SettingSp.getInstance().setLongValue("interstitial_show_time_millis", System.currentTimeMillis());
                EventLogManager.getInstance().reportXAdInterstitialTemplateShow(AdConfig.getInterstitialPosId());
            }

            @Override
            public void onAdClicked() {
                logInfo("InterstitialImageAd->onAdClicked");
                EventLogManager.getInstance().reportXAdInterstitialTemplateClick(AdConfig.getInterstitialPosId());
            }

            @Override
            public void onAdClosed() {
                logInfo("InterstitialImageAd->onAdClosed");
                // This close path goes through onInterstitialClosed, which may chain a native
                // interstitial; the native close handler calls only onInterstitialAfterClose, so
                // the chain ends there.
                onInterstitialClosed();
            }
        });
    }

    /**
     * 展示视频插屏
     */
    private void showVideoInterstitial() {
        if (activity == null) {
            logError("mActivity is null");
            return;
        }

        if (adApi == null) {
            logError("adApi is null");
            return;
        }

        // Unlike the template path, this path falls back to a native interstitial on no-fill or
        // failure whatever the strategy is.
        adApi.showInterstitialVideoAd(activity, AdConfig.getInterstitialVideoPosId(), new IInterstitialVideoAdShowListener() {
            @Override
            public void onAdLoaded() {
                logInfo("InterstitialVideoAd->loaded");
            }

            @Override
            public void onNoAd() {
                logInfo("InterstitialVideoAd->onNoAd");
                EventLogManager.getInstance().reportXAdInterstitialTemplateError(AdConfig.getInterstitialVideoPosId(), "NoAd");
                showNativeInterstitial();
            }

            @Override
            public void onAdFailed(int errorCode) {
                logError("InterstitialVideoAd->load failed with error code: " + errorCode);
                EventLogManager.getInstance().reportXAdInterstitialTemplateError(AdConfig.getInterstitialVideoPosId(), "errorCode:" + errorCode);
                showNativeInterstitial();
            }

            @Override
            public void onAdOpened() {
                onInterstitialOpened();
                logInfo("InterstitialVideoAd->onAdOpened");
                EventLogManager.getInstance().reportXAdInterstitialTemplateShow(AdConfig.getInterstitialVideoPosId());
            }

            @Override
            public void onAdClicked() {
                logInfo("InterstitialVideoAd->onAdClicked");
                EventLogManager.getInstance().reportXAdInterstitialTemplateClick(AdConfig.getInterstitialVideoPosId());
            }

            @Override
            public void onAdClosed() {
                logInfo("InterstitialVideoAd->onAdClosed");
                onInterstitialClosed();
            }
        });
    }

    private void showLoadingOverlay() {
        // Throws if the layout task has not yet created loadingOverlay; the only caller is that
        // task, after attaching the overlay.
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    private void showLoginErrorToast() {
        // Skips the toast when the activity is missing or finishing, because a toast on a
        // finishing activity may not show.
        if (this.activity != null && !this.activity.isFinishing()) {
            SDKUtils.showToast(activity, "登录验证失败, 服务器异常, 请重试");
        }
    }

    private void showNativeInterstitial() {
        if (activity == null) {
            logError("mActivity is null");
            return;
        }

        if (adApi == null) {
            logError("adApi is null");
            return;
        }

        // The delay time read from AdManager is passed through to the native interstitial.
        adApi.showNativeInterstitialAd(activity, AdConfig.getNativeInterstitialPosId(), AdManager.getInstance().getNativeInsertDelayTime(), new INativeInterstitialAdInitShowListener() {
            @Override
            public void onAdLoaded() {
                logInfo("NativeInterstitialAd->loaded");
            }

            @Override
            public void onNoAd() {
                logError("NativeInterstitialAd->onNoAd");
                EventLogManager.getInstance().reportXAdInterstitialNativeError(AdConfig.getNativeInterstitialPosId(), "NoAd");
                if (AdManager.getInstance().getInsertStrategy() == InsertStrategy.NATIVE_TEMPLATE.getValue()) {
                    showTemplateInterstitial();
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                logError("NativeInterstitialAd->load failed with error code: " + errorCode);
                EventLogManager.getInstance().reportXAdInterstitialNativeError(AdConfig.getNativeInterstitialPosId(), "errorCode:" + errorCode);
                if (AdManager.getInstance().getInsertStrategy() == InsertStrategy.NATIVE_TEMPLATE.getValue()) {
                    showTemplateInterstitial();
                }
            }

            @Override
            public void onAdOpened() {
                logInfo("NativeInterstitialAd->onAdOpened");
                onInterstitialOpened();
                SettingSp.getInstance().setLongValue("interstitial_show_time_millis", System.currentTimeMillis());
                EventLogManager.getInstance().reportXAdInterstitialNativeShow(AdConfig.getNativeInterstitialPosId());
            }

            @Override
            public void onAdClicked() {
                logInfo("NativeInterstitialAd->onAdClicked");
                EventLogManager.getInstance().reportXAdInterstitialNativeClick(AdConfig.getNativeInterstitialPosId());
            }

            @Override
            public void onAdClosed() {
                logInfo("NativeInterstitialAd->onAdClosed");
                onInterstitialAfterClose();
            }
        });
    }

    //登录失败时提示用户重新登录或退出游戏
    private void showSignInTipDialog() {
        // The flag is set before the post to the UI thread, so failures that arrive together show
        // one dialog. Clearing loggedIn makes the next successful HMS init run login rather than
        // enterGame.
        if (signInTipShowing) {
            return;
        }
        signInTipShowing = true;
        loggedIn = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View signInTipView = LayoutInflater.from(activity).inflate(R.layout.ym_signin_tip_dialog, null, false);
                // The dialog cannot be cancelled, so the user must either retry or exit.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DuiaAlertDialogBackground);
                builder.setView(signInTipView)
                        .setCancelable(false);
                final AlertDialog dialog = builder.create();
                dialog.show(); // 使用自定义样式显示对话框
                TextView msgView = signInTipView.findViewById(R.id.dialog_msg);
                // The returned value is passed to setText(int), which treats it as a string
                // resource ID looked up by name.
                msgView.setText(DisplayUtil.getStringId(activity, "signin_tip_message"));
                Button okBtn = signInTipView.findViewById(R.id.dialog_ok);
                Button cancelBtn = signInTipView.findViewById(R.id.dialog_cancel);
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        signInTipShowing = false;
                        // A retry restarts the whole chain: HMS init, login, player lookup and
                        // verification.
                        initHms();
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        signInTipShowing = false;
                        activity.finish();
                        activity = null;
                        // Exiting finishes the activity and then ends the process.
                        System.exit(0);
                    }
                });
            }
        });
    }

    private void login() {
        try {
            // A silent login failure opens the explicit sign-in activity, whose result arrives in
            // onActivityResult under request code 3000. Success goes straight to the player
            // lookup.
            adApi.login(activity, new ILoginListener() {
                @Override
                public void onFailure(Exception ex) {
                    startSignIn();
                }

                @Override
                public void onSuccess() {
                    fetchCurrentPlayer();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onRewardClosedAdvance() {
        // Runs after every reward video outcome except a failure to show. For example, a count of
        // 1 shows a template interstitial and becomes 2, and the next reward video then shows a
        // native one.
        if (AdManager.getInstance().getInsertFrequency() == 2) {
            if (rewardCloseCount % 2 == 0) {
                logInfo("onRewardAdClosedAd->showNativeInterstitialAd");
                showNativeInterstitial();
            } else {
                logInfo("onRewardAdClosedAd->showInterstitialImageAd");
                showTemplateInterstitial();
            }
            rewardCloseCount++;
        }
    }

    //支付对接
    @Override
    public void onPay(Activity activity, OrderInfo orderInfo, PayCallback callback) {
        // The payment methods below pass straight through to payApi with no state of their own.
        payApi.onPay(activity, orderInfo, callback);
    }

    @Override
    public void onPayResult(Activity activity, int requestCode, int resultCode, Intent data, PayResultCallback callback) {
        payApi.onPayResult(activity, requestCode, resultCode, data, callback);
    }

    @Override
    public void onPaySendOk(Activity activity, String transactionId) {
        payApi.onPaySendOk(activity, transactionId);
    }

    @Override
    public void onQueryMissOrder(Activity activity, PayQueryMissOrderListener listener) {
        payApi.onQueryMissOrder(activity, listener);
    }

    private void startBannerRefresh() {
        this.logInfo("dynamicShowBannerAd->Start"); //获取banner轮询时间，单位毫秒
        // The server value is in seconds and is raised to at least 15 seconds; for example, 10
        // becomes 15000 ms and 30 becomes 30000 ms.
        long bannerRefreshInterval = AdManager.getInstance().getNativeBannerRefreshTime() * 1000;
        this.bannerRefreshMillis = Math.max(bannerRefreshInterval, 15000L);
        if (this.bannerRefreshMillis >= 15000L) {
            this.bannerTask = new Runnable() {
                public void run() {
                    try {
                        // The task reposts itself on every tick but shows a banner only while
                        // bannerRefreshing is true. Setting the scene to "SDK" keeps these
                        // automatic shows from turning refreshing on.
                        if (bannerRefreshing) {
                            adScene = "SDK";
                            showBanner(Gravity.BOTTOM, 0);
                        }
                        handler.postDelayed(this, bannerRefreshMillis);
                    } catch (Exception e) {
                        logError(e.getMessage());
                    }
                }
            };
            this.handler.postDelayed(this.bannerTask, this.bannerRefreshMillis);
        }
    }

    private void startInterstitialTimer() {
        // The server value is in seconds; timed interstitials start only when it is at least 20
        // seconds, so 30 gives a show attempt every 30000 ms and 10 gives no timer at all.
        this.interstitialIntervalMillis = AdManager.getInstance().getCronInsertShowIntervalTime() * 1000;
        if (this.interstitialIntervalMillis >= 20000L) {
            this.interstitialTask = new Runnable() {
                public void run() {
                    try {
                        // Each tick still goes through showInterstitial's debounce, frequency and
                        // interval gates.
                        showInterstitial("DynamicInterstitialAd");
                        handler.postDelayed(this, interstitialIntervalMillis);
                    } catch (Exception e) {
                        logError(e.getMessage());
                    }
                }
            };
            this.handler.postDelayed(this.interstitialTask, this.interstitialIntervalMillis);
        }
    }

    //获取当前玩家信息
    private void fetchCurrentPlayer() {
        // A valid player is cached and sent to startLoginFlow, and an invalid one opens the tip
        // dialog. On failure, one of two specific codes re-runs HMS init and any other code opens
        // the dialog.
        adApi.getCurrentPlayer(activity, new IGetCurrentPlayerListener() {
            @Override
            public void onSuccess(PlayerInfo playerInfo) {
                if (!isPlayerValid(playerInfo)) {
                    showSignInTipDialog();
                    return;
                }
                playerId = playerInfo.getPlayerId();
                logInfo("getCurrentPlayer onSuccess playerId=" + playerId);
                startLoginFlow(playerInfo);
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                logError("getCurrentPlayer onFailure code=" + errorCode + ", message=" + errorMsg);
                if (errorCode == 7400 || errorCode == 7018) {
                    initHms();
                } else {
                    showSignInTipDialog();
                }
            }
        });
    }

    //随机出1-100概率
    private int randomPercent() {
        // nextInt(100) returns 0 to 99, so adding 1 gives 1 to 100 inclusive.
        Random random = new Random();
        return random.nextInt(100) + 1;
    }

    //登录成功
    private void onLoginVerified() {
        // Marks the player logged in and removes the loading overlay through enterGame.
        loggedIn = true;
        if (AdConfig.isLoginAuthEnabled()) {
            notifyUnityLogin();
        }
        enterGame();
    }

    //预加载广告
    private void preloadAds() {
        try {
            // Called from onStart; failures are only logged.
            adApi.preloadAds(activity);
        } catch (Exception e) {
            logError(e.getMessage());
        }

    }

    //隐藏加载动画
    private void hideLoadingOverlay() {
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * 激励视频预加载
     */
    private void preloadRewardVideo() {
        this.logInfo("预加载激励视频posId->" + AdConfig.getRewardVideoPosId());
        if (adApi == null) {
            logError("adApi is null");
            return;
        }
        // The callbacks set rewardVideoLoaded, which showRewardVideo checks. It is called from
        // onCreate and again after each reward video ends, so one ad is kept ready.
        adApi.loadRewardVideoAd(this.activity, AdConfig.getRewardVideoPosId(), new IRewardVideoAdInitListener() {
            @Override
            public void onRewardedLoaded() {
                logInfo("RewardVideoAd->onRewardedLoaded");
                rewardVideoLoaded = true;
            }

            @Override
            public void onRewardAdFailedToLoad(int code) {
                logError("RewardVideoAd->onRewardAdFailedToLoad errorCode is :" + code);
                EventLogManager.getInstance().reportXAdVideoShowError(AdConfig.getRewardVideoPosId(), "LoadError errorCode:" + code);
                rewardVideoLoaded = false;
            }
        });
    }

    /**
     * 创建加载动画
     */
    private void createLoadingOverlay() {
        // Posted to the main handler rather than run inline, so the views are built after onCreate
        // returns. Because later posts from enterGame go to the same looper, they run after this
        // task.
        this.layoutTask = new Runnable() {
            public void run() {
                try {
                    rootLayout = new FrameLayout(activity);
                    FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    rootLayout.setLayoutParams(rootLayoutParams);
                    loadingOverlay = new FrameLayout(activity);
                    FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    loadingOverlay.setLayoutParams(overlayParams);
                    // The black background has alpha 200 of 255, which dims the game beneath it.
                    loadingOverlay.setBackgroundColor(Color.argb(200, 0, 0, 0));
                    // The overlay is built hidden and shown at the end, after it is attached.
                    loadingOverlay.setVisibility(View.GONE);
                    // Returning true consumes every touch, so the game underneath cannot be
                    // touched while the overlay is visible.
                    loadingOverlay.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                    loadingText = new TextView(activity);
                    // The dot count starts at 0, so the text shows one, two and three dots and
                    // then none, changing every 500 ms until enterGame or onDestroy removes the
                    // task.
                    loadingDotsTask = new Runnable() {
                        public void run() {
                            ++loadingDotCount;
                            if (loadingDotCount > 3) {
                                loadingDotCount = 0;
                            }

                            String dots = "加载中";

                            for (int i = 0; i < loadingDotCount; ++i) {
                                dots = dots + ".";
                            }

                            loadingText.setText(dots);
                            handler.postDelayed(this, 500L);
                        }
                    };
                    handler.post(loadingDotsTask);
                    loadingText.setTextColor(Color.WHITE);
                    loadingText.setTextSize(24.0F);
                    FrameLayout.LayoutParams loadingTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    loadingTextParams.gravity = Gravity.CENTER;
                    loadingTextParams.topMargin = 100;
                    loadingText.setLayoutParams(loadingTextParams);
                    loadingOverlay.addView(loadingText);
                    rootLayout.addView(loadingOverlay);
                    // addContentView puts the root layout on top of the activity's existing
                    // content instead of replacing it.
                    activity.addContentView(rootLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    // Shown only after it is attached.
                    showLoadingOverlay();
                } catch (Exception e) {
                    logError(e.getMessage());
                }

            }
        };
        this.handler.post(this.layoutTask);
    }

    //通知Unity登录成功
    private void notifyUnityLogin() {
        try {
            // The payload carries the package name, an MD5 of it as appKey, the cached player ID
            // as userId, and empty uid and avatar fields, and is delivered to the engine's
            // AndroidCallback.OnLoginSuccess.
            JSONObject loginSuccess = new JSONObject();
            String packageName = SDKUtils.getPackageName(activity);
            loginSuccess.put("pkgName", packageName);
            loginSuccess.put("appKey", MD5Util.getMD5String(packageName));
            loginSuccess.put("userId", playerId);
            loginSuccess.put("uid", "");
            loginSuccess.put("avatar", "");
            JniUtil.javaCallUnity("AndroidCallback", "OnLoginSuccess", loginSuccess.toString());
        } catch (JSONException e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    /**
     * 插屏关闭回调
     */
    private void onInterstitialClosed() {
        // The banner is restored first. Then, when insert frequency is 2, the interstitial did not
        // follow a normal reward close, and the source is one of the six listed, a native
        // interstitial is shown as the second of the pair.
        this.onInterstitialAfterClose();
        if (AdManager.getInstance().getInsertFrequency() == 2) {
            if (!rewardClosed) {
                if (interstitialSource.equals("Store")) {
                    this.logInfo("InterstitialAd Show 2");
                    this.showNativeInterstitial();
                } else if (interstitialSource.equals("SignIn")) {
                    this.logInfo("InterstitialAd Show 2");
                    this.showNativeInterstitial();
                } else if (interstitialSource.equals("MoreGames")) {
                    this.logInfo("InterstitialAd Show 2");
                    this.showNativeInterstitial();
                } else if (interstitialSource.equals("EnterGame")) {
                    this.logInfo("InterstitialAd Show 2");
                    this.showNativeInterstitial();
                } else if (interstitialSource.equals("RestartGame")) {
                    this.logInfo("InterstitialAd Show 2");
                    this.showNativeInterstitial();
                } else if (interstitialSource.equals("OverGame")) {
                    this.logInfo("InterstitialAd Show 2");
                    this.showNativeInterstitial();
                }
            }
        }

        // Both are reset on every template or video close, so the next interstitial starts clean.
        rewardClosed = false;
        interstitialSource = "";
    }

    /**
     * 插屏展示回调
     */
    private void onInterstitialOpened() {
        if (nativeInsertFirst) {
            // Hides the banner only under the native-first strategy, and onInterstitialAfterClose
            // puts it back.
            adApi.hideBanner();
        }
    }

    /**
     * 插屏关闭后恢复Banner
     */
    private void onInterstitialAfterClose() {
        logInfo("isSdkRefreshBannerAd->" + bannerRefreshing);
        // The banner comes back only when the game still wants banners, meaning bannerRefreshing
        // is true.
        if (nativeInsertFirst) {
            if (bannerRefreshing) {
                adApi.restoreBanner();
            }
        }
    }

    public void startSignIn() {
        this.logInfo("signInNewWay...");
        // The request code 3000 must match the check in onActivityResult.
        Intent signInIntent = adApi.getSignInIntent(activity);
        activity.startActivityForResult(signInIntent, 3000);
    }

    public void enterGame() {
        logInfo("onEnterGame");
        // Posted to the main thread because callers include SDK callbacks. If the layout task has
        // not run, loadingOverlay is null and the exception is swallowed by the empty catch. The
        // enter-game event is reported on every call, and several paths can call it.
        enterGameTask = new Runnable() {
            @Override
            public void run() {
                try {
                    hideLoadingOverlay();
                    if (loadingDotsTask != null) {
                        handler.removeCallbacks(loadingDotsTask);
                    }

                    // Remove the overlay from root layout
                    if (rootLayout != null && loadingOverlay != null) {
                        rootLayout.removeView(loadingOverlay);
                    }
                } catch (Exception e) {
                }
            }
        };
        handler.post(enterGameTask);
        EventLogManager.getInstance().reportEnterGame();
    }

    public void onInitTimeout() {
        try {
            // Runs on the Timer thread, not the main thread. The initPending check makes it take
            // effect once, and HMS init starts here only if a resume has not already done it.
            if (initPending) {
                initPending = false;
                if (!hmsInitialized) {
                    initHms();
                }
            }
        } catch (Exception e) {
            logError(e.getMessage());
        }

    }

    @Override
    public void onResume(Context context) {
        // onStart clears this flag and onResume sets it again, so after a normal start the banner
        // refresh is active. initAds then runs HMS init again if the home key reset
        // hmsInitialized.
        bannerRefreshing = true;
        adApi.onResume(context);
        initAds();
    }

    @Override
    public void onPause(Context context) {
        adApi.onPause(context);
    }

    private boolean isPlayerValid(PlayerInfo info) {
        // A null player or an empty player ID counts as invalid.
        return info != null && !TextUtils.isEmpty(info.getPlayerId());
    }

    /**
     * 模版Banner广告
     */
    private void showTemplateBanner(int x, int y) {
        if (activity == null) {
            logError("mActivity is null");
            return;
        }
        logInfo("BannerPosId->" + AdConfig.getBannerPosId());
        // When a template banner loads, the native one is hidden so only one shows. A failure
        // falls back to native only under TEMPLATE_NATIVE, and a close schedules a reopen after 60
        // seconds.
        adApi.showBannerAd(activity, AdConfig.getBannerPosId(), x, y, new IBannerAdListener() {
            @Override
            public void onAdLoaded() {
                logInfo("模版Banner loaded.");
                adApi.hideNativeBanner(activity);
                EventLogManager.getInstance().reportXAdBannerTemplateShow(AdConfig.getBannerPosId());
            }

            @Override
            public void onAdFailed(int errorCode) {
                logError(String.format(Locale.ROOT, "模版Banner failed to load with error code %d.", errorCode));
                EventLogManager.getInstance().reportXAdBannerTemplateError(AdConfig.getBannerPosId(), "errorCode:" + errorCode);
                if (AdManager.getInstance().getBannerStrategy() == BannerStrategy.TEMPLATE_NATIVE.getValue()) {

                    logInfo("调用原生Banner填充");
                    showNativeBanner(x, y);
                }
            }

            @Override
            public void onAdOpened() {
                logInfo("模版Banner opened");
            }

            @Override
            public void onAdClicked() {
                logInfo("模版Banner clicked");
                EventLogManager.getInstance().reportXAdBannerTemplateClick(AdConfig.getBannerPosId());
            }

            @Override
            public void onAdLeave() {
                logInfo("模版Banner Leave");
            }

            @Override
            public void onAdClosed() {
                logInfo("模版Banner closed");
                reopenBanner(x, y);
            }
        });
    }

    @Override
    public void onCreate(Activity activity) {
        // The handler must exist before createLoadingOverlay posts to it, and activity must be set
        // before that task runs. The home-key listener forces HMS init to run again on the next
        // resume.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler(Looper.getMainLooper());
        this.activity = activity;
        this.createLoadingOverlay();
        adApi.onCreate(activity);
        adApi.registerHomeReceiver(activity, new IHomeReceiverListener() {
            @Override
            public void onHomeKey() {
                hmsInitialized = false;
            }
        });

        this.nativeBannerHeight = AdConfig.getNativeBannerHeight(this.activity);

        this.logInfo("nativeBannerHeight->" + this.nativeBannerHeight);

        // A one-shot timer calls onInitTimeout after 2000 ms; cancelling it inside the task ends
        // the Timer's thread.
        Timer startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            public void run() {
                onInitTimeout();
                startTimer.cancel();
            }
        }, 2000L);
        // The strategy is read only here, so nativeInsertFirst does not follow later strategy
        // changes.
        int interstitialStrategy = AdManager.getInstance().getInsertStrategy();
        logInfo("IntersStrategy->" + interstitialStrategy);
        if (interstitialStrategy == InsertStrategy.NATIVE_TEMPLATE.getValue()) { //是否优先加载原生插屏广告
            nativeInsertFirst = true;
        }
        // The reward preload and both repeating timers start here, and the timers read their
        // intervals from AdManager only once.
        this.preloadRewardVideo();
        startBannerRefresh();
        startInterstitialTimer();
    }

    //初始化华为联运HMS，根据返回的错误码对游戏进行处理
    public void initHms() {
        this.logInfo("initHms");

        // The listener is registered before adApi.initHms is called, so the result has a handler.
        // On success, login runs if there is no cached player or the player is not logged in;
        // otherwise the game is entered directly.
        adApi.setHmsInitListener(this.activity, new IHmsInitListener() {
            @Override
            public void onSuccess() {
                hmsInitialized = true;
                initAds();
                if (TextUtils.isEmpty(playerId) || !loggedIn) {
                    login();
                } else {
                    enterGame();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                logError("initHms onFailure errorCode=" + errorCode + ", errorMsg=" + errorMsg);
                // Per the log message, 7401 means the privacy agreement was refused, and the app
                // exits. 6003 and 907135000 are only logged, and 907135003 and unlisted codes do
                // nothing, so the overlay stays up.
                if (errorCode == 7401) {
                    logError("用户不同意华为联运隐私协议");
                    activity.finish();
                    activity = null;
                    System.exit(0);
                } else if (errorCode == 6003) {
                    logError("签名指纹证书配置不一致");
                } else if (errorCode == 7002) {
                    // 7002 enters the game without a login.
                    enterGame();
                } else if (errorCode == 907135003) {

                } else if (errorCode == 907135700) {
                    // This code enters the game only when there is no network connection.
                    if (!SDKUtils.isNetworkConnected(activity)) {
                        enterGame();
                    }
                } else if (errorCode == 907135000) {
                    logError("agconnect-services.json not found");
                }
            }

            @Override
            public void onAntiAddictionCallback() {
                // The anti-addiction callback always ends the process.
                activity.finish();
                activity = null;
                System.exit(0);
            }
        });
        adApi.initHms(activity);
    }

    private void logInfo(String message) {
        // TextUtils.isEmpty also covers null, which matters because callers pass
        // Exception.getMessage() and that can be null.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LogUtil.i(TAG, message);
    }

    @Override
    public void init(Application application) {
        // Every init parameter comes from AdConfig. Payment is initialized with the application
        // context before the ad facade.
        YmInitParam ymInitParam = new YmInitParam.Builder()
                .setScreenOrientation(AdConfig.getScreenOrientation())
                .setEnableLog(AdConfig.isLogEnabled())
                .setEnableAdManager(AdConfig.isAdManagerEnabled())
                .setAppId(AdConfig.getAppId())
                .setAppKey(AdConfig.getAppKey())
                .setGameCp(AdConfig.getGameCp())
                .build();
        payApi.initialize(application.getApplicationContext());
        adApi.init(application, ymInitParam);
    }

    @Override
    public JSONObject getConfig() {
        // A non-positive insert frequency is reported as 1: 0 or -1 gives 1 and 2 stays 2.
        // "interstitial" and "insert" always carry the same value, and banner and video are fixed
        // at 1.
        JSONObject config = new JSONObject();
        try {
            int frequency = AdManager.getInstance().getInsertFrequency();
            if (frequency <= 0) {
                frequency = 1;
            }
            config.put("banner", 1);
            config.put("interstitial", frequency);
            config.put("insert", frequency);
            config.put("video", 1);
        } catch (JSONException e) {
            logError(e.getMessage());
        }
        return config;
    }

    @Override
    public void onStart(Context context) {
        // Banner refreshing is cleared at start and set again in onResume, and ads are preloaded
        // here.
        bannerRefreshing = false;
        adApi.onStart(context);
        preloadAds();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded to the facade first; only request code 3000 from startSignIn
        // is then handled here.
        adApi.onActivityResult(requestCode, resultCode, data);

        if (3000 == requestCode) {
            adApi.handleSignInResult(data, new ISignInResultListener() {
                @Override
                public void onSuccess() {
                    fetchCurrentPlayer();
                }

                @Override
                public void onFailed(String message) {
                    showSignInTipDialog();
                }
            });
        } else {
            logInfo("unknown requestCode in onActivityResult");
        }
    }

    @Override
    public void onDestroy(Context context) {
        // Removes every pending runnable so none runs against the destroyed activity; the
        // overlay's dot loop reposts itself and would otherwise keep running.
        adApi.onDestroy(context);
        if (handler != null) {
            if (loadingDotsTask != null) {
                handler.removeCallbacks(loadingDotsTask);
            }

            if (layoutTask != null) {
                handler.removeCallbacks(layoutTask);
            }

            if (enterGameTask != null) {
                handler.removeCallbacks(enterGameTask);
            }

            if (bannerTask != null) {
                handler.removeCallbacks(bannerTask);
            }

            if (interstitialTask != null) {
                handler.removeCallbacks(interstitialTask);
            }
        }
    }

    private void startLoginFlow(PlayerInfo playerInfo) {
        // Login auth takes precedence; otherwise the sign check is skipped when AdManager disables
        // it, and performed when AdManager enables it.
        boolean loginAuthEnabled = AdConfig.isLoginAuthEnabled();
        boolean skipSignCheck = !AdManager.getInstance().enableCheckPlayerLoginSign();
        if (loginAuthEnabled) {
            loginAuth(playerInfo);
        } else if (skipSignCheck) {
            onLoginVerified();
        } else {
            checkPlayerSign(playerInfo);
        }
    }

    private void loginAuth(PlayerInfo playerInfo) {
        LoginAuthManager.getInstance().login(activity, playerInfo, new LoginAuthManager.OnLoginListener() {
            @Override
            public void onLoginSuccess(JSONObject jsonObject) {
                loggedIn = true;
                // The server's JSON response is passed to the engine unchanged.
                JniUtil.javaCallUnity("AndroidCallback", "OnLoginSuccess", jsonObject.toString());
                enterGame();
            }

            @Override
            public void onLoginFail() {
                showLoginErrorToast();
                showSignInTipDialog();
            }
        });
    }

    private void checkPlayerSign(PlayerInfo playerInfo) {
        PlayerManager.getInstance().checkPlayerSign(this.activity, playerInfo, new BaseBizResponseListener<CheckPlayerSignResponse>() {
            @Override
            public void onSuccess(CheckPlayerSignResponse checkPlayerSignResponse) {
                // A null response counts as verified, and only a return code other than "0" opens
                // the dialog.
                if (checkPlayerSignResponse != null && !"0".equals(checkPlayerSignResponse.getRtnCode())) {
                    logError("checkPlayerSign error code：" + checkPlayerSignResponse.getRtnCode());
                    showSignInTipDialog();
                } else {
                    onLoginVerified();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                logError("errMsg->" + errorMsg);
                // Error code 500 is only logged, with no dialog and no game entry, so the overlay
                // stays up.
                if (errorCode != 500) {
                    showSignInTipDialog();
                }
            }
        });
    }

    private void logError(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        LogUtil.e(TAG, message);
    }

    /**
     * 设置广告显示比例
     */
    @Override
    public void setDisplayScale(Activity activity, float scale) {
        // Passes the scale straight to the facade.
        adApi.setDisplayScale(activity, scale);
    }

    //展示Banner
    @Override
    public void showBanner(int x, int y) {
        if (activity == null) {
            logError("mActivity is null");
            return;
        }
        // A status of 0 turns banners off; the log calls this the server-side switch.
        int bannerShowStatus = AdManager.getInstance().getNativeBannerStatus();
        if (bannerShowStatus == 0) {
            logInfo("后台关闭了Banner展示");
            return;
        }
        if (adScene.equals("GAME")) {
            bannerRefreshing = true;
        }

        int bannerStrategy = AdManager.getInstance().getBannerStrategy();
        logInfo("BannerStrategy->" + bannerStrategy);

        // Same strategy dispatch as interstitials: native-first, template-first, alternating
        // (starting with native), or template for any other value.
        if (bannerStrategy == BannerStrategy.NATIVE_TEMPLATE.getValue()) {
            showNativeBanner(x, y);
        } else if (bannerStrategy == BannerStrategy.TEMPLATE_NATIVE.getValue()) {
            showTemplateBanner(x, y);
        } else if (bannerStrategy == BannerStrategy.ROUND_ROBIN.getValue()) {
            if (bannerToggle) {
                showNativeBanner(x, y);
            } else {
                showTemplateBanner(x, y);
            }
            bannerToggle = !bannerToggle;
        } else {
            showTemplateBanner(x, y);
        }
    }

    //原生Banner广告
    private void showNativeBanner(int x, int y) {
        if (activity == null) {
            logError("mActivity is null");
            return;
        }
        logInfo("NativeBannerPosId->" + AdConfig.getNativeBannerPosId());
        // The y argument is not passed to the native banner; nativeBannerHeight is passed instead,
        // and y only reaches the template fallback. When a native banner loads, the template
        // banner is hidden.
        adApi.showNativeBannerAd(activity, AdConfig.getNativeBannerPosId(), x, nativeBannerHeight, new INativeBannerAdShowListener() {
            @Override
            public void onAdLoaded() {
                logInfo("NativeBannerAd Show onAdLoaded");
                adApi.hideTemplateBanner(activity);
            }

            @Override
            public void onNoAd() {
                logInfo("NativeBannerAd Show onNoAd");
                EventLogManager.getInstance().reportXAdBannerNativeError(AdConfig.getNativeBannerPosId(), "NoAd");
                // Falls back to a template banner only under NATIVE_TEMPLATE, the mirror of the
                // template path's rule.
                if (AdManager.getInstance().getBannerStrategy() == BannerStrategy.NATIVE_TEMPLATE.getValue()) {
                    logInfo("调用模版Banner填充-2");

                    showTemplateBanner(x, y);
                }
            }

            @Override
            public void onAdFailed(int errorCode) {
                logError("NativeBannerAd Show onAdFailed errorCode=" + errorCode);
                EventLogManager.getInstance().reportXAdBannerNativeError(AdConfig.getNativeBannerPosId(), "errorCode:" + errorCode);
                if (AdManager.getInstance().getBannerStrategy() == BannerStrategy.NATIVE_TEMPLATE.getValue()) {

                    logInfo("调用模版Banner填充-1");
                    showTemplateBanner(x, y);
                }
            }

            @Override
            public void onAdShowed() {
                logInfo("NativeBannerAd Show onAdShowed");
                EventLogManager.getInstance().reportXAdBannerNativeShow(AdConfig.getNativeBannerPosId());
            }

            @Override
            public void onAdClosed() {
                logInfo("NativeBannerAd Show onAdClosed");
            }

            @Override
            public void onAdClicked() {
                logInfo("NativeBannerAd Show onAdClicked");
                EventLogManager.getInstance().reportXAdBannerNativeClick(AdConfig.getNativeBannerPosId());
            }
        });
    }

    //关闭Banner
    @Override
    public void closeBanner() {
        logInfo("关闭Banner广告");
        // Clearing the flag stops both the periodic refresh and the post-interstitial restore;
        // resetting the scene lets the next game call turn refreshing back on.
        bannerRefreshing = false;
        adScene = "GAME";
        adApi.hideTemplateBanner(activity);
        adApi.hideNativeBanner(activity);
    }

    private void reopenBanner(int bannerPosX, int bannerPosY) {
        logError("ReopenShowBannerAd->Start");
        // One-shot timer: showBanner runs on the Timer thread after 60 seconds, and the cancel
        // then ends that thread.
        Timer startTimer = new Timer();
        startTimer.schedule(new TimerTask() {
            public void run() {
                showBanner(bannerPosX, bannerPosY);
                startTimer.cancel();
            }
        }, 60000L);
    }

    @Override
    public void showRewardVideo(final IRewardVideoAdRewardListener listener) {
        if (adApi == null) {
            logError("adApi is null");
            return;
        }
        // The flags are reset so each show reports its own result. When no ad is loaded, the
        // listener gets false at once, a reload starts and the follow-up interstitial logic still
        // runs.
        rewarded = false;
        rewardClosed = false;
        if (!rewardVideoLoaded) {
            logError("RewardVideoAd Load Error!!!");
            SDKUtils.showToast(this.activity, "视频加载失败，请稍后重试");
            if (listener != null) {
                listener.onReward(rewarded);
            }
            this.preloadRewardVideo();
            onRewardClosedAdvance();
            return;
        }

        adApi.showRewardVideoAd(this.activity, new IRewardVideoAdShowListener() {
            @Override
            public void onNoAd() {
                logError("RewardVideoAd->onNoAd");

                SDKUtils.showToast(activity, "视频加载失败，请稍后重试");

                if (listener != null) {
                    listener.onReward(rewarded);
                }

                preloadRewardVideo();
                onRewardClosedAdvance();
            }

            @Override
            public void onRewardAdOpened() {
                logInfo("RewardVideoAd->onRewardAdOpened");
                EventLogManager.getInstance().reportXAdVideoShow(AdConfig.getRewardVideoPosId());
            }

            // Only a completed view sets this; closing early leaves it false, and the listener
            // then gets false on close.
            @Override
            public void onRewarded() {
                logInfo("RewardVideoAd->onRewarded");
                rewarded = true;
            }

            @Override
            public void onRewardAdClosed() {
                logInfo("RewardVideoAd->onRewardAdClosed");
                // The shown ad is used up, so the flag is cleared and the next one is preloaded.
                rewardVideoLoaded = false;
                rewardClosed = true;
                if (listener != null) {
                    listener.onReward(rewarded);
                }

                preloadRewardVideo();
                onRewardClosedAdvance();
            }

            @Override
            public void onRewardAdFailedToShow(int errorCode) {
                // This path reports the result but does not reload or run the follow-up
                // interstitial logic.
                rewardVideoLoaded = false;
                logError("RewardVideoAd->onRewardAdFailedToShow errorCode is :" + errorCode);
                EventLogManager.getInstance().reportXAdVideoShowError(AdConfig.getRewardVideoPosId(), "errorCode:" + errorCode);
                if (listener != null) {
                    listener.onReward(rewarded);
                }
            }
        });
    }

    /**
     * 播放插屏
     */
    @Override
    public void showInterstitial(String source) {
        // The source is recorded before any gate. The debounce time is updated even when a later
        // gate rejects the call.
        interstitialSource = source;
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastInterstitialTime < 1000L) {
            logError("InterstitialAd Cooling time");
            return;
        }
        lastInterstitialTime = currentTimeMillis;
        // A frequency of 0 turns interstitials off.
        if (AdManager.getInstance().getInsertFrequency() == 0) {
            logError("InterstitialAd Frequency Closed");
            return;
        }

        long lastShowTimeMillis = SettingSp.getInstance().getLongValue("interstitial_show_time_millis");
        if (AdManager.getInstance().getNativeInsertShowIntervalTime() > 0) {
            // The interval check works in whole seconds: with a 60-second interval and a last show
            // 45 seconds ago, 45 < 60 and the call returns.
            if ((System.currentTimeMillis() - lastShowTimeMillis) / 1000 < AdManager.getInstance().getNativeInsertShowIntervalTime()) {
                logError("InterstitialAd Show Limit time.....");
                return;
            }
        }
        showInterstitialAd();
        // Counted only after the gates pass; the next showInterstitialAd uses the new value for
        // its modulo choice.
        insertCount++;
    }

    @Override
    public void exchangeGift(Context context, String exchangeCode, GiftExchangeListener listener) {
        adApi.exchangeGift(context, exchangeCode, listener);
    }

    @Override
    public void vibrate(long duration) {
        try {
            Vibrator vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // On API level R and above this uses a one-shot VibrationEffect at default
                // amplitude, and below that the older long overload. Any exception, such as a
                // missing permission, is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(duration);
                }
            }
        } catch (Exception e) {
            logError(e.getMessage());
        }
    }

    @Override
    public void onExitGame(Activity activity) {
        // With exit ads on (status 1), type 1 shows native, 2 template and 3 video, each only when
        // its position ID is configured. The facade's onExitGame is called in every case, right
        // after the ad request starts.
        if (AdManager.getInstance().getExitGameAdStatus() == 1) {
            if (!TextUtils.isEmpty(AdConfig.getNativeInterstitialPosId()) && AdManager.getInstance().getExitGameAdType() == 1) {
                showNativeInterstitial();
            } else if (!TextUtils.isEmpty(AdConfig.getInterstitialPosId()) && AdManager.getInstance().getExitGameAdType() == 2) {
                showTemplateInterstitial();
            } else if (!TextUtils.isEmpty(AdConfig.getInterstitialVideoPosId()) && AdManager.getInstance().getExitGameAdType() == 3) {
                showVideoInterstitial();
            }
        }
        adApi.onExitGame(activity);
    }

    @Override
    public void reportEvent(Context context, String event) {
        // The three event methods forward to the facade unchanged.
        adApi.reportEvent(context, event);
    }

    @Override
    public void reportEventPair(Context context, String event, String reserved) {
        adApi.reportEventPair(context, event, reserved);
    }

    @Override
    public void reportEventDetail(Context context, String event, String reserved, Integer expire) {
        adApi.reportEventDetail(context, event, reserved, expire);
    }

    @Override
    public int getRewardVideoLimit() {
        // Returns the server's daily reward video show limit as it stands.
        return AdManager.getInstance().getRewardVideoLimitShowCount();
    }

    @Override
    public void setChannelId(String channelId) {
        // Forwards the channel ID to the facade.
        adApi.setChannelId(channelId);
    }
}
