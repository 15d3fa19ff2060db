/*
 * Stand-in for the channel ad SDK's template banner (our own small design): an AdView of 50 dp.
 */
package com.huawei.hms.ads;

import android.content.Context;
import android.graphics.Color;

public class BannerView extends AdView {

    public BannerView(Context context) {
        super(context, "Banner", Color.rgb(40, 90, 160));
        // The height is fixed at 50 dp here, while the HMS BannerView takes its size from
        // setBannerAdSize.
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
