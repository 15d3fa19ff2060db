/*
 * Pixel helpers for placing SDK views: converts density-independent sizes to pixels, reads the
 * screen width in pixels and holds the window flags for the floating icon.
 */
package com.dalnezo.common.utils;

import android.content.Context;
import android.view.WindowManager;

public final class LayoutUtil {

    /**
     * The floating icon takes no key focus and may extend past the screen edge.
     */
    public static final int windowManagerFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

    private LayoutUtil() {
    }

    public static int dip2px(Context context, int dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dip at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28 px, where plain truncation would give 27.
        return (int) (dip * density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
