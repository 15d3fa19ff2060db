/*
 * Holds fixed build values behind static getters: feature switches that are all on, portrait
 * orientation, the app id and key strings, a CP tag, and a placement id for each ad type. Only the
 * native banner height is computed, and it depends on the screen density of the context passed in.
 */
package com.meltaro;

import android.content.Context;
import android.content.pm.ActivityInfo;

import com.dalnezo.common.utils.LayoutUtil;

/**
 * This build's settings: the switches and the channel's ad placement ids.
 */
public final class AdConfig {

    /**
     * Private, so the class is used only through its static getters.
     */
    private AdConfig() {
    }

    public static boolean isPayEnabled() {
        return true;
    }

    public static boolean isLoginAuthEnabled() {
        return true;
    }

    public static boolean isLogEnabled() {
        return true;
    }

    public static boolean isAdManagerEnabled() {
        return true;
    }

    public static int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static String getAppId() {
        return "107125421";
    }

    public static String getAppKey() {
        return "snyx_huawei";
    }

    public static String getGameCp() {
        return "CQ";
    }

    public static String getBannerPosId() {
        return "banner_template";
    }

    public static String getNativeBannerPosId() {
        return "banner_native";
    }

    public static String getInterstitialPosId() {
        return "interstitial_image";
    }

    public static String getInterstitialVideoPosId() {
        return "interstitial_video";
    }

    public static String getNativeInterstitialPosId() {
        return "interstitial_native";
    }

    public static String getRewardVideoPosId() {
        return "reward_video";
    }

    /** 60 dp in pixels. */
    public static int getNativeBannerHeight(Context context) {
        // Computed on every call through LayoutUtil and not cached, so the pixel count follows the
        // density of the given context.
        return LayoutUtil.dip2px(context, 60);
    }
}
