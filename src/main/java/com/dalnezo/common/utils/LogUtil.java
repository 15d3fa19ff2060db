/*
 * Wraps android.util.Log behind one static switch, so every info, warning and error message is
 * dropped while the switch is off.
 */
package com.dalnezo.common.utils;

import android.util.Log;

/**
 * SDK log output, switched on or off by the init param's log flag.
 */
public final class LogUtil {

    /**
     * On by default, so messages logged before AdApiImpl.init applies the log flag are printed.
     */
    private static boolean enabled = true;

    private LogUtil() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void i(String tag, String msg) {
        if (enabled) {
            // String.valueOf passes a null message on as the text null.
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
