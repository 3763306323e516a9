package com.torvirex.Camly.ui.pro_baner;

import android.os.Handler;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Advances the pager one page every DELAY ms. It pauses while the user drags or the pager settles,
 * and restarts the full delay once the pager is idle. Constructing it already schedules the first
 * step.
 */
public class AutoscrollListener implements ViewPager.OnPageChangeListener {

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int END_BUFFER = 1000;
    private static final int DELAY = 3000;

    private final ViewPager pager;
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int nextPosition = pager.getCurrentItem() + 1;

            // END_BUFFER keeps the position well inside 0..Integer.MAX_VALUE, so the +1 never
            // overflows. Near either edge the pager jumps to the middle instead.
            if (nextPosition < Integer.MAX_VALUE - END_BUFFER &&
                    nextPosition > END_BUFFER) {
                // keep the next position
            } else {
                // too close to either end; jump back to the middle
                nextPosition = Integer.MAX_VALUE / 2;
            }

            pager.setCurrentItem(nextPosition);

            // setup the next update
            handler.postDelayed(this, DELAY);
        }
    };

    public AutoscrollListener(ViewPager pager) {
        this.pager = pager;

        // stop while the pager is off screen and start again when it returns
        pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                scheduleScroll();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                clearScroll();
            }
        });

        // fire off the first update event
        scheduleScroll();
    }

    private void clearScroll() {
        handler.removeCallbacks(runnable);
    }

    private void scheduleScroll() {
        // Removing first leaves at most one pending runnable, so repeated idle states don't stack
        // timers.
        clearScroll();
        handler.postDelayed(runnable, DELAY);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int state) {
        if (SCROLL_STATE_IDLE == state) {
            // The scroll is finished. Let's continue...
            scheduleScroll();
        }

        if (SCROLL_STATE_DRAGGING == state) {
            // The user is dragging; stop autoscrolling.
            clearScroll();
        }

        if (SCROLL_STATE_SETTLING == state) {
            clearScroll();
        }
    }

    @Override
    public void onPageSelected(int position) {}

}
