/*
 * Shows the splash drawable as the whole content view, then after 2500 ms starts
 * UnityPlayerActivity and finishes, so Back from the player doesn't return here.
 */
package com.dalnezo.activity.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.dalnezo.start.R;
import com.dalnezo.unitybridge.UnityPlayerActivity;

public class SplashLogoActivity extends Activity {

    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("LogoActivity","onCreate");
        ImageView image = new ImageView(this);
        image.setBackgroundResource(R.drawable.splash);
        setContentView(image);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("LogoActivity","onCreate");
                Intent intent = new Intent(SplashLogoActivity.this, UnityPlayerActivity.class);
                startActivity(intent);
                finish();
            }
        },2500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler!=null){
            // Drops the pending launch, so closing the splash within those 2.5 seconds doesn't
            // still start the player.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
