/*
 * Routes the game's calls to one static BridgeService. C7Application calls init with the
 * Application; the activity then forwards its lifecycle callbacks and activity results; ad, config
 * and exit calls pass straight through. The activity given to onCreate is kept so that
 * showExtDialog can show a dialog on it later.
 */
package com.meltaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.Gravity;

import com.dalnezo.sdk.ad.hw.IRewardVideoAdRewardListener;
import com.meltaro.bridge.BridgeService;

import org.json.JSONObject;

/**
 * Static facade over the one BridgeService, for the game's bridge activity.
 */
public final class C7SDK {

    private static final BridgeService bridge = new BridgeService();
    /**
     * Set only by onCreate and read by showExtDialog, so that dialog needs onCreate to have run
     * first and appears on the most recent activity.
     */
    private static Activity activity;

    private C7SDK() {
    }

    public static void init(Application application) {
        bridge.init(application);
    }

    public static void onCreate(Activity activity) {
        C7SDK.activity = activity;
        bridge.onCreate(activity);
    }

    public static void onStart(Activity activity) {
        bridge.onStart(activity);
    }

    public static void onResume(Activity activity) {
        bridge.onResume(activity);
    }

    public static void onPause(Activity activity) {
        bridge.onPause(activity);
    }

    public static void onDestroy(Activity activity) {
        bridge.onDestroy(activity);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        bridge.onActivityResult(requestCode, resultCode, data);
    }

    public static void exitGame(Activity activity) {
        bridge.onExitGame(activity);
    }

    public static void showBannerAd() {
        // Defaults to Gravity.BOTTOM. The gravity goes in as showBanner's first argument and 0 as
        // its second, the same as in the one-argument overload.
        bridge.showBanner(Gravity.BOTTOM, 0);
    }

    public static void showBannerAd(int gravity) {
        bridge.showBanner(gravity, 0);
    }

    public static void closeBannerAd() {
        bridge.closeBanner();
    }

    public static void showInterstitialAd(String source) {
        bridge.showInterstitial(source);
    }

    public static JSONObject getAdFrequency() {
        // Returns the bridge's config object. AdManagerTest reads its interstitial entry as the
        // served insert frequency.
        return bridge.getConfig();
    }

    public static void showRewardVideoAd(IRewardVideoAdRewardListener listener) {
        bridge.showRewardVideo(listener);
    }

    public static void showExtDialog(final String message) {
        final Activity activity = C7SDK.activity;
        // Posted to the UI thread because an AlertDialog must be built and shown there. Its single
        // positive button has no listener, so a tap only dismisses it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .show();
            }
        });
    }
}
