/*
 * Stand-in for the channel ad SDK's ad views (our own small design): a loaded ad is a colored block
 * with a word and a close button. A click on the block reports onAdClicked; the close button takes
 * the view off the screen and reports onAdClosed. The view is tagged with its pos id.
 */
package com.huawei.hms.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private final String word;
    private String adId;
    private AdListener listener = new AdListener() {
    };

    AdView(Context context, String word, int color) {
        super(context);
        this.word = word;
        setBackgroundColor(color);
    }

    public void setAdId(String adId) {
        this.adId = adId;
        setTag(adId);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** A filled full-screen ad on the activity's content, as interstitials and reward videos show. */
    static AdView showFullScreen(Activity activity, String word, int color, String adId, AdListener listener) {
        AdView view = new AdView(activity, word, color);
        view.setAdId(adId);
        view.setAdListener(listener);
        view.fill();
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /** Fills the view and reports onAdLoaded, or reports onAdFailed; the caller places it. */
    public void loadAd() {
        HwAds.post(new Runnable() {
            @Override
            public void run() {
                int error = HwAds.fillError(adId);
                if (error != 0) {
                    listener.onAdFailed(error);
                    return;
                }
                fill();
                listener.onAdLoaded();
            }
        });
    }

    void fill() {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText(word);
        text.setTextColor(Color.WHITE);
        addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        Button close = new Button(getContext());
        close.setText("×");
        close.setTag("close");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
    }

    void close() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        listener.onAdClosed();
    }
}
