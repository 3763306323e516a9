package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * The undo button under a row's top view. While ignoring motion events it takes no touches, so
 * they reach the row above it.
 */
public class ButtonBottomView extends Button {
    private boolean ignoreMotionEvents = false;

    public ButtonBottomView(Context context) {
        super(context);
    }

    public ButtonBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIgnoreMotionEvents(boolean ignoreMotionEvents) {
        this.ignoreMotionEvents = ignoreMotionEvents;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return !ignoreMotionEvents && super.dispatchTouchEvent(event);
    }
}
