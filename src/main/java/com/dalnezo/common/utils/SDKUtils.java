/*
 * Small helpers that take a Context. One shows a toast from any thread, one checks connectivity
 * and answers false instead of failing when the context or service is missing, and one returns the
 * app's package name.
 */
package com.dalnezo.common.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class SDKUtils {

    private SDKUtils() {
    }

    /**
     * Shows a short toast on the UI thread, whatever thread calls it.
     */
    public static void showToast(final Context context, final String msg) {
        // A null context shows nothing and does not throw.
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };
        // An activity runs the toast at once when already on its UI thread and posts it otherwise.
        // Any other context always posts to the main looper, even when called from the main
        // thread.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // With no active network the call returns null, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
