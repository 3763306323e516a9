/*
 * Checks IconPageIndicator against a pager whose page count is effectively endless but which
 * reports three icons. The indicator builds one child per icon and marks the child at the pager
 * position wrapped over the icon count. A listener set on the indicator still receives the raw
 * page positions.
 */
package com.torvirex.Camly.ui.pro_baner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IconPageIndicatorTest {

    /** An endless pager over 3 images, as the pro banner's. */
    static class Endless extends PagerAdapter implements IconPagerAdapter {
        @Override public int getCount() { return Integer.MAX_VALUE; }
        @Override public int getIconCount() { return 3; }
        @Override public int getIconResId(int index) { return android.R.drawable.star_on; }
        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
    }

    @Test
    public void endlessPagerGetsOneIconPerImageAndTheSelectionWraps() {
        Context context = ApplicationProvider.getApplicationContext();
        ViewPager pager = new ViewPager(context);
        pager.setAdapter(new Endless());
        // The position is set before the indicator attaches, so setViewPager must read the current
        // item: 4 wraps to icon 1 of 3.
        pager.setCurrentItem(4);
        IconPageIndicator indicator = new IconPageIndicator(context);
        // A one-element array lets the anonymous listener record the position it receives.
        int[] selected = {-1};
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) { selected[0] = position; }
        });

        indicator.setViewPager(pager);
        assertEquals(3, indicator.getChildCount());
        assertTrue(indicator.getChildAt(1).isSelected());

        // 6 wraps to icon 0, yet the listener gets the unwrapped 6, and the previously marked icon
        // 1 is cleared.
        pager.setCurrentItem(6);
        assertEquals(6, selected[0]);
        assertTrue(indicator.getChildAt(0).isSelected());
        assertFalse(indicator.getChildAt(1).isSelected());
    }
}
