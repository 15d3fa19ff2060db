/*
 * Stand-in for the channel ad SDK's native ad (our own small design): an AdView that its caller
 * sizes, a strip for a native banner or the whole screen for a native interstitial.
 */
package com.huawei.hms.ads;

import android.content.Context;
import android.graphics.Color;

public class NativeView extends AdView {

    public NativeView(Context context) {
        super(context, "Native ad", Color.rgb(200, 110, 30));
    }
}
