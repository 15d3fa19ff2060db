/*
 * Bridges the game and C7SDK inside one Activity: each lifecycle callback and activity result is
 * passed on to C7SDK, and public methods let the game show or close banners, show interstitial and
 * reward-video ads, read the mix status from AdManager and query fixed feature answers. Reward
 * outcomes go back to Unity through UnitySendMessage calls to GameMgr and SDKManager. The static
 * mActivity set in onCreate is used by quit, the reward listener and the reward prompt, so those
 * calls rely on onCreate having run. showDialogRewardVideoAd checks the network and a static flag,
 * then asks for confirmation on the UI thread before it requests a reward video.
 */
package com.dalnezo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;

import com.meltaro.C7SDK;
import com.unity3d.player.UnityPlayer;
import com.dalnezo.common.utils.LogUtil;
import com.dalnezo.common.utils.SDKUtils;
import com.dalnezo.sdk.ad.AdManager;
import com.dalnezo.sdk.ad.hw.IRewardVideoAdRewardListener;

/**
 * 这个Activity和游戏ymsdk有桥接作用
 */
public class YMBridgeActivity extends Activity {

    private static final String TAG = "C7SDK@YMBridgeActivity";

    /**
     * Set in onCreate and never cleared here, so a newer instance replaces it; quit, the reward
     * toast and the prompt dialog all go through this reference.
     */
    public static YMBridgeActivity mActivity;

    /**
     * Shared by all instances. It is false while the reward prompt is open, so repeated calls
     * don't stack dialogs. The two dialog buttons and cancelling (Back, an outside tap) set it
     * back to true.
     */
    private static boolean isDialogDismissed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        C7SDK.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        C7SDK.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        C7SDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        C7SDK.onPause(this);
    }

    @Override
    protected void onDestroy() {
        C7SDK.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        C7SDK.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * 退出
     */
    public void quit() {
        C7SDK.exitGame(mActivity);
    }

    /**
     * 显示Banner广告
     */
    public void showBannerAd() {
        this.showBannerAd("BOTTOM");
    }

    /**
     * 显示Banner广告
     */
    public void showBannerAd(int position) {
        this.showBannerAd("BOTTOM");
    }

    /**
     * 显示Banner广告
     */
    public void showBannerAd(String adType) {
        LogUtil.i(TAG, "游戏调用展示Banner广告：" + adType);
        // Only the exact, case-sensitive string "TOP" puts the banner at the top; anything else,
        // such as "BOTTOM" or "top", uses C7SDK's default banner call. A null adType throws
        // NullPointerException here.
        if (adType.equals("TOP")) {
            C7SDK.showBannerAd(Gravity.TOP);
        } else {
            C7SDK.showBannerAd();
        }
    }

    /**
     * 关闭Banner广告
     */
    public void closeBannerAd() {
        LogUtil.e(TAG, "关闭Banner广告");
        C7SDK.closeBannerAd();
    }

    /**
     * 显示插屏广告
     */
    public void showInterstitialAd(int width) {
        LogUtil.i(TAG, "showInterstitialAd：" + width);
        this.showInterstitialAd(width, "300");
    }

    /**
     * 显示插屏广告
     */
    public void showInterstitialAd(String width) {
        // Integer.parseInt throws NumberFormatException for text such as "40dp", so the game must
        // pass plain digits.
        this.showInterstitialAd(Integer.parseInt(width), "300");
    }

    /**
     * 显示插屏广告
     */
    public void showInterstitialAd(int width, String showAdTime) {
        C7SDK.showInterstitialAd(showAdTime);
    }

    public String getAdFrequency() {
        return C7SDK.getAdFrequency().toString();
    }

    /**
     * 显示激励广告
     */
    public void showRewardVideoAd(String callbackFun) {
        showRewardVideoAd(1, "");
    }

    /**
     * 显示激励广告
     */
    public void showRewardVideoAd(int coins) {
        showRewardVideoAd(coins, "");
    }

    /**
     * 显示激励广告
     */
    public void showRewardVideoAd(int coins, String callbackFun) {
        LogUtil.i(TAG, "RewardVideoAd Show......");
        // onReward(true) shows a toast, sends "1" to GameMgr.callByAndroid and then signals
        // SDKManager.OnShowVideoSuccessed; onReward(false) only sends OnShowVideoFailed, with no
        // toast.
        C7SDK.showRewardVideoAd(new IRewardVideoAdRewardListener() {
            @Override
            public void onReward(boolean isComplete) {
                if (isComplete) {
                    SDKUtils.showToast(mActivity, "发放奖励成功！");
                    UnityPlayer.UnitySendMessage("GameMgr", "callByAndroid", "1");
                    UnityPlayer.UnitySendMessage("SDKManager", "OnShowVideoSuccessed", "");
                } else {
                    UnityPlayer.UnitySendMessage("SDKManager", "OnShowVideoFailed", "");
                }

            }
        });

    }

    public void showDialogRewardVideoAd() {
        // Without a network the method returns before touching isDialogDismissed, so a later call
        // can still open the prompt.
        if (!SDKUtils.isNetworkConnected(this)) {
            SDKUtils.showToast(this, "请检查网络连接是否正常！");
            return;
        }
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // The flag is cleared here, before the dialog is posted to the UI thread, so a second call
        // that arrives before the dialog appears also returns early and only one prompt exists at
        // a time.
        if (!isDialogDismissed) return;
        isDialogDismissed = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside runOnUiThread because the dialog must be created and shown on the
                // main thread, whichever thread called this method.
                AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);

                // Cancelable, so Back or an outside tap closes it; the cancel listener then resets
                // the flag, and without that reset no later prompt could open.
                dialog.setMessage("是否要观看广告视频获取金币？")
                        .setCancelable(true)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                isDialogDismissed = true;
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                isDialogDismissed = true;
                            }
                        })
                        .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                isDialogDismissed = true;
                                // The flag is reset before the ad is requested, so a new prompt
                                // can open while the ad plays; the coin count passed is fixed at
                                // 1.
                                showRewardVideoAd(1);
                            }
                        });
                // 显示对话框
                dialog.show();
            }
        });
    }

    /**
     * 是否开启混服
     */
    public boolean IsOpenHeji() {
        // True only when AdManager reports exactly 1; 0 or any other value gives false.
        return AdManager.getInstance().getGameMixStatus() == 1;
    }

    /**
     * 混服状态
     */
    public String getGameMixStatus() {
        LogUtil.e(TAG, "gameMixStatus:" + AdManager.getInstance().getGameMixStatus());
        // The same status as decimal text, e.g. 1 becomes "1"; AdManager is queried twice, once
        // for the log and once for the result.
        return AdManager.getInstance().getGameMixStatus() + "";
    }

    public void showExtDialog(String extMsg) {
        LogUtil.e(TAG, "showExtDialog:" + extMsg);
        C7SDK.showExtDialog(extMsg);
    }

    private void showBoxPortalAd() {
    }

    /**
     * Fixed answers to the game's feature queries: game box, ISBN and ad button report true, while
     * share, more games, feedback and privacy policy report false.
     */
    public boolean isOpenGameBox() {
        return true;
    }

    public boolean isShowISBN() {
        return true;
    }

    public boolean isShowAdButton() {
        return true;
    }

    public boolean isOpenShare() {
        return false;
    }

    public boolean isShowMoreGame() {
        return false;
    }

    public boolean isShowFeedback() {
        return false;
    }

    public boolean isShowPrivacyPolicy() {
        return false;
    }

    public String getChannel() {
        return "huawei";
    }

    /**
     * This method and each one after it to the end of the class has an empty body, so calls to
     * them have no effect.
     */
    public void checkPrivacyPolicy() {
    }

    public void showPrivacyPolicy() {
    }

    public void showFeedback() {
    }

    public void OffRenderMain() {

    }

    public void payOrderAttach(String orderId) {
    }

    public void payOrderAttachStart() {

    }

    public void payOrderAttachSuccessed() {

    }

    public void setBannerRefreshDelay(long seconds) {

    }

    public void reportEvent(String eventName) {

    }
}
