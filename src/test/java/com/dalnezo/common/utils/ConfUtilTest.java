/*
 * Checks that ConfUtil's position getters read their values from the app's assets, and that they
 * fall back to empty values when that asset cannot be found.
 */
package com.dalnezo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfUtilTest {

    @Test
    public void gettersReadTheAsset() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("splash_pos_01", ConfUtil.getSplashPositionId(context));
        assertEquals("banner_pos_01", ConfUtil.getBannerPositionId(context));
        // Interstitial positions come back as a map keyed by integer index, and the whole map is
        // compared with equals.
        Map<Integer, String> interstitial = new HashMap<>();
        interstitial.put(1, "inter_pos_01");
        interstitial.put(2, "inter_pos_02");
        assertEquals(interstitial, ConfUtil.getInterstitialPositions(context));
        assertEquals("reward_pos_01", ConfUtil.getRewardVideoPositions(context).get(1));
    }

    @Test
    public void withoutTheAssetEveryGetterIsEmpty() {
        // Keeps the application context but swaps its assets for the system AssetManager, which
        // lacks the app's own assets, so every getter takes its missing-asset path.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        // Missing data must give empty strings and empty maps rather than null, as these asserts
        // require.
        assertEquals("", ConfUtil.getSplashPositionId(context));
        assertEquals("", ConfUtil.getBannerPositionId(context));
        assertTrue(ConfUtil.getInterstitialPositions(context).isEmpty());
        assertTrue(ConfUtil.getRewardVideoPositions(context).isEmpty());
    }
}
