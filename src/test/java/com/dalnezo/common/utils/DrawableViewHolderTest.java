/*
 * Drives DrawableViewHolder inside a Robolectric activity. The age passed to buildIcon picks the
 * icon drawable, and the posted show and hide calls attach the icon to the window at the top right
 * and detach it again.
 */
package com.dalnezo.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dalnezo.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DrawableViewHolderTest {

    @Test
    public void buildIconPicksTheAgeDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair is an age and its expected drawable; 18 maps to the same drawable as 16.
        int[][] ages = {{8, R.drawable.ym_age_m8}, {12, R.drawable.ym_age_m12}, {16, R.drawable.ym_age_m16}, {18, R.drawable.ym_age_m16}};
        for (int[] age : ages) {
            // A new holder for each age, so every icon is built from scratch.
            DrawableViewHolder holder = new DrawableViewHolder(activity);
            holder.buildIcon(age[0]);
            assertEquals(age[1], shadowOf(holder.ivIcon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void iconShowsTopRightTakesTapsAndHides() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DrawableViewHolder holder = new DrawableViewHolder(activity);
        holder.buildIcon(12);
        final View[] tapped = new View[1];
        holder.setOnClick(v -> tapped[0] = v);

        holder.postShowView();
        // The show is posted to the main looper, so the looper must be idled before the icon is
        // attached; the same holds for hide below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(holder.ivIcon.isAttachedToWindow());
        int size = LayoutUtil.dip2px(activity, 40);
        // x is the screen width minus 40 dp and y is 40 dp. For example, if 40 dp gives 120 px on
        // a screen 1080 px wide, x is 960 and y is 120.
        assertEquals(LayoutUtil.getScreenWidth(activity) - size, holder.wmLp.x);
        assertEquals(size, holder.wmLp.y);

        holder.ivIcon.performClick();
        assertEquals(holder.ivIcon, tapped[0]);

        holder.postHideView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(holder.ivIcon.isAttachedToWindow());
    }
}
