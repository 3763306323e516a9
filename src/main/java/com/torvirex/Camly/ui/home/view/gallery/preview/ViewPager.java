package com.torvirex.Camly.ui.home.view.gallery.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The previews' view pager: the AndroidX pager that also hands every touch event to a
 * DispatchTouchEventListener before dispatching it, so a gesture detector can watch taps without
 * taking them from the pages.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public interface DispatchTouchEventListener {
        void dispatchTouchEvent(MotionEvent ev);
    }

    /** The AndroidX one under this pager's name, for the previews' page listeners. */
    public static class SimpleOnPageChangeListener extends androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener {
    }

    private DispatchTouchEventListener dispatchTouchEventListener;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDispatchTouchEventListener(DispatchTouchEventListener listener) {
        dispatchTouchEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (dispatchTouchEventListener != null && ev != null) {
            dispatchTouchEventListener.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
