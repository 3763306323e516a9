/*
 * Keeps a row of icon views in step with a ViewPager. setViewPager subscribes the row to the pager
 * and builds one ImageView per icon from the adapter. After that, the pager's page events select
 * the matching icon and are passed on to the one listener set on the row. The pager must be set
 * before notifyDataSetChanged runs, since that method reads the pager's adapter and current item.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of icons for a ViewPager whose adapter is an IconPagerAdapter; the current page's icon is
 * selected (pages past the last icon wrap onto the icons). Page changes are passed on to the
 * listener set with setOnPageChangeListener.
 */
public class IconPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Unsubscribes from any earlier pager first, so only the new one moves the selection.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    /**
     * Holds one listener at a time; setting a new one replaces the old.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void notifyDataSetChanged() {
        removeAllViews();
        // The adapter has to implement IconPagerAdapter. A null adapter gives an empty row.
        IconPagerAdapter adapter = (IconPagerAdapter) viewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getIconCount();
        for (int i = 0; i < count; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            addView(icon);
        }
        setCurrentItem(viewPager.getCurrentItem());
        requestLayout();
    }

    /**
     * Selects the child at item modulo the icon count: with 3 icons, page 4 selects icon 1. With
     * no icons the loop never runs, so the modulo is never taken.
     */
    public void setCurrentItem(int item) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).setSelected(i == item % count);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        setCurrentItem(position);
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
