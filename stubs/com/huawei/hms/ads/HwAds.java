/*
 * Stand-in for the channel's ad SDK (our own small design, written from AdApiImpl's calls): the entry
 * point with init, the fill rule and the error codes. An ad request fills unless the SDK is not
 * initialised, its pos id is empty or a test's own setNoFill call switched that pos id off. Ads are
 * plain placeholder views (see AdView).
 */
package com.huawei.hms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HwAds {

    /** The request was made before init. */
    public static final int ERROR_NOT_INITIALIZED = 1;
    /** The request got no ad. */
    public static final int ERROR_NO_AD = 3;

    private static final Set<String> noFill = ConcurrentHashMap.newKeySet();
    private static volatile Context appContext;

    private HwAds() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** From now on requests for this pos id get no ad (or fill again); loaded ads of it are withdrawn. */
    public static void setNoFill(String posId, boolean on) {
        if (on) {
            noFill.add(posId);
        } else {
            noFill.remove(posId);
        }
    }

    /** 0 when a request for this pos id fills, otherwise the error code. */
    static int fillError(String posId) {
        if (appContext == null) {
            return ERROR_NOT_INITIALIZED;
        }
        // The HMS ads SDK fetches ads over the network and can fail for network reasons; here the
        // only outcomes are a fill, ERROR_NOT_INITIALIZED or ERROR_NO_AD.
        return TextUtils.isEmpty(posId) || noFill.contains(posId) ? ERROR_NO_AD : 0;
    }

    /** Results and views are delivered on the main thread, as the SDK would. */
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
