/*
 * A FrameLayout that lets any number of registered touch listeners observe every touch event
 * reaching it, including events later dispatched to its children. Listeners run in registration
 * order, and their return values are ignored. After them, normal FrameLayout dispatch proceeds
 * unchanged.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class FrameLayout_DispatchTouchListener extends FrameLayout {

    public FrameLayout_DispatchTouchListener(Context context) {
        super(context);
    }

    public FrameLayout_DispatchTouchListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayout_DispatchTouchListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FrameLayout_DispatchTouchListener(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Registration order is call order. Adding the same listener twice makes it run twice per
     * event.
     */
    private ArrayList<OnTouchListener> onTouchListeners = new ArrayList<OnTouchListener>();

    public void addOnTouchListener(OnTouchListener onTouchListener) {
        onTouchListeners.add(onTouchListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every registered listener sees the event before normal dispatch
        for (View.OnTouchListener listener : onTouchListeners) {
            // The boolean result is discarded, so a listener can watch the event but cannot stop
            // it reaching children or onTouchEvent.
            listener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
