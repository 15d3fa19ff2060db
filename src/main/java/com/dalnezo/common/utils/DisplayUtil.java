/*
 * Turns a resource name into the id of the matching string resource in the running app, for code
 * that knows only the name at run time.
 */
package com.dalnezo.common.utils;

import android.content.Context;

public final class DisplayUtil {

    private DisplayUtil() {
    }

    /**
     * Id of the string resource with this name in the app's package, 0 when there is none.
     */
    public static int getStringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
