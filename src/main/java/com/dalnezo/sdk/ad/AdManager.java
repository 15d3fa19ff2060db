/*
 * Holds the ad switches as one JSON object that load() fetches over HTTP and swaps in whole, while
 * each getter reads one key from whichever object is current at that moment. The switches object
 * and a load counter are the only shared state. The HTTP callback may run on another thread, so
 * switches is volatile and is only replaced by a fully parsed object, never filled in place.
 * Getters need no call order: they work before, during and after any load.
 */
package com.dalnezo.sdk.ad;

import com.dalnezo.common.utils.HttpCallback;
import com.dalnezo.common.utils.HttpUtils;
import com.dalnezo.common.utils.LogUtil;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The remote ad switches, loaded from the backend at SDK init, with defaults until they arrive.
 * Each getter reads the switch of its own name (getInsertStrategy reads "insertStrategy").
 */
public final class AdManager {

    private static final String TAG = "C7SDK@AdManager";
    private static final String SWITCH_URL = "https://oss.publisher-a.example/config/ad_switch.json";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final AdManager instance = new AdManager();

    // Empty until a load succeeds, so every getter answers its default
    private volatile JSONObject switches = new JSONObject();
    /**
     * Load generation: each load() takes the next number, and its answer is kept only if no later
     * load has started since.
     */
    private final AtomicInteger loads = new AtomicInteger();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Asynchronous. The getters answer their defaults from here until the file arrives; a failed
     * load leaves the defaults. Only the latest load's answer is kept.
     */
    public void load() {
        // Example: two quick calls take 1 and 2; if load 1's answer arrives after load 2 started,
        // 1 != 2 and it is dropped, while load 2's answer is kept.
        final int load = loads.incrementAndGet();
        switches = new JSONObject();
        HttpUtils.sendGet(SWITCH_URL, new HttpCallback() {
            @Override
            public void onError(String errorMsg) {
                LogUtil.e(TAG, "load failed: " + errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                // A body that is not a JSON object throws here and is only logged, so switches
                // stays the empty object set when this load began.
                try {
                    JSONObject loaded = new JSONObject(data);
                    if (load == loads.get()) {
                        switches = loaded;
                    }
                    // Logged even when a stale answer was dropped above.
                    LogUtil.i(TAG, "switches->" + data);
                } catch (Exception e) {
                    LogUtil.e(TAG, "bad switches: " + e.getMessage());
                }
            }
        });
    }

    /**
     * optInt answers defValue when the key is absent or not numeric; a numeric string such as "5"
     * gives 5, and 2.7 is cut to 2.
     */
    private int value(String key, int defValue) {
        return switches.optInt(key, defValue);
    }

    public int getInsertVideoStatus() { return value("insertVideoStatus", 0); }
    public int getInsertVideoFrequency() { return value("insertVideoFrequency", 0); }
    public int getInsertBlendRewardVideoFrequency() { return value("insertBlendRewardVideoFrequency", 0); }
    // 0 matches no InsertStrategy, so the default branch (template interstitial) is taken
    public int getInsertStrategy() { return value("insertStrategy", 0); }
    public int getNativeInsertShowRate() { return value("nativeInsertShowRate", 0); }
    public int getNativeInsertDelayTime() { return value("nativeInsertDelayTime", 0); }
    /**
     * Unlike most switches, this one, insertFrequency and nativeBannerRefreshTime have nonzero
     * defaults (1, 1 and 30), so they answer those before any load succeeds.
     */
    public int getNativeBannerStatus() { return value("nativeBannerStatus", 1); }
    public int getBannerStrategy() { return value("bannerStrategy", 0); }
    /**
     * Reads a boolean, not an int: an absent key or a non-boolean value gives true, and the
     * strings "true" and "false" are also accepted.
     */
    public boolean enableCheckPlayerLoginSign() { return switches.optBoolean("enableCheckPlayerLoginSign", true); }
    public int getInsertFrequency() { return value("insertFrequency", 1); }
    public int getNativeInsertShowIntervalTime() { return value("nativeInsertShowIntervalTime", 0); }
    public int getNativeBannerRefreshTime() { return value("nativeBannerRefreshTime", 30); }
    public int getCronInsertShowIntervalTime() { return value("cronInsertShowIntervalTime", 0); }
    public int getExitGameAdStatus() { return value("exitGameAdStatus", 0); }
    public int getExitGameAdType() { return value("exitGameAdType", 0); }
    public int getRewardVideoLimitShowCount() { return value("rewardVideoLimitShowCount", 0); }
    public int getGameMixStatus() { return value("gameMixStatus", 0); }
}
