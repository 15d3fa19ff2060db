/*
 * One process-wide wrapper over a private SharedPreferences file that holds the SDK's strings and
 * longs. init must run first, as AdApiImpl.init does; until then preferences is null and every get
 * or set throws a NullPointerException. Writes use apply, so the next read sees a value at once
 * while the disk write happens later.
 */
package com.dalnezo.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences, set up once at SDK init.
 */
public final class SettingSp {

    private static final SettingSp instance = new SettingSp();

    private SharedPreferences preferences;

    private SettingSp() {
    }

    public static SettingSp getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Taking the application context keeps the singleton from holding on to the activity
        // passed in; calling init again reopens the same file.
        preferences = context.getApplicationContext().getSharedPreferences("dalnezo_sdk_setting", Context.MODE_PRIVATE);
    }

    public String getStringValue(String key) {
        // A missing key reads as an empty string here, and getLongValue reads a missing key as 0.
        return getStringValue(key, "");
    }

    public String getStringValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void setStringValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public long getLongValue(String key) {
        return preferences.getLong(key, 0L);
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
