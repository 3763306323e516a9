package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * The root of a row: a bottom view (tag "BottomView", with the undo button) under a top view (tag
 * "TopView"). A touch on it makes it the row the JBHorizontalSwipe may swipe.
 */
public class CustomListItem extends FrameLayout {
    private JBHorizontalSwipe jbHorizontalSwipe;

    public CustomListItem(Context context) {
        super(context);
    }

    public CustomListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setJBHeaderRef(JBHorizontalSwipe jbHorizontalSwipe) {
        this.jbHorizontalSwipe = jbHorizontalSwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (jbHorizontalSwipe != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            jbHorizontalSwipe.setTouchedItem(this);
        return super.onInterceptTouchEvent(ev);
    }
}
