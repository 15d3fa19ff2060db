/*
 * Immutable holder of the SDK's start-up settings, filled through its nested Builder and read by
 * AdApiImpl.init, which takes the log flag, the ad manager flag and the gameCp value from it. Each
 * Builder setter stores one value and returns the same builder for chaining. build copies whatever
 * the builder holds at that moment into a new instance, so a value never set stays 0, false or
 * null.
 */
package com.dalnezo.common.internal;

/**
 * The SDK's init parameters, built once from AdConfig.
 */
public final class YmInitParam {

    private final int screenOrientation;
    private final boolean enableLog;
    private final boolean enableAdManager;
    private final String appId;
    private final String appKey;
    private final String gameCp;

    /**
     * Private, so instances come only from Builder.build; every field is final and copied once
     * here.
     */
    private YmInitParam(Builder builder) {
        this.screenOrientation = builder.screenOrientation;
        this.enableLog = builder.enableLog;
        this.enableAdManager = builder.enableAdManager;
        this.appId = builder.appId;
        this.appKey = builder.appKey;
        this.gameCp = builder.gameCp;
    }

    public int getScreenOrientation() {
        return screenOrientation;
    }

    public boolean isEnableLog() {
        return enableLog;
    }

    public boolean isEnableAdManager() {
        return enableAdManager;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getGameCp() {
        return gameCp;
    }

    /**
     * A builder may be built more than once, and each build snapshots the current values:
     * setEnableLog(true).build() and then setEnableLog(false).build() give two params with
     * different log flags.
     */
    public static final class Builder {

        private int screenOrientation;
        private boolean enableLog;
        private boolean enableAdManager;
        private String appId;
        private String appKey;
        private String gameCp;

        public Builder setScreenOrientation(int screenOrientation) {
            this.screenOrientation = screenOrientation;
            return this;
        }

        public Builder setEnableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        public Builder setEnableAdManager(boolean enableAdManager) {
            this.enableAdManager = enableAdManager;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setGameCp(String gameCp) {
            this.gameCp = gameCp;
            return this;
        }

        public YmInitParam build() {
            return new YmInitParam(this);
        }
    }
}
