/*
 * A touch listener that returns the same value for every event: false by default, or the
 * constructor's value.
 */
package com.torvirex.Camly.utils.view;

import android.view.MotionEvent;
import android.view.View;

public class SimpleOnTouchListener implements View.OnTouchListener {
    private boolean result = false;

    public SimpleOnTouchListener(){

    }

    public SimpleOnTouchListener(boolean result){
        this.result = result;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return result;
    }
}
