/*
 * Tracks a long press with the platform GestureDetector instead of its own timer. The detector is
 * built on first use from the touched view's context. Its onLongPress callback sets isLongPressNow
 * and calls onStartLongPress, and UP, CANCEL or OUTSIDE end an active press through
 * onCancelLongPress. The other gesture callbacks do nothing and return false. onTouch returns the
 * flag, so events are claimed only while the press lasts.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class LongTouchListener implements View.OnTouchListener
{
    /**
     * Created on the first onTouch and reused afterwards, so its context comes from whichever view
     * is touched first.
     */
    private GestureDetector gestureDetector;
    private boolean isLongPressNow;
    private GestureDetector.OnGestureListener gestureListener;
    
    public LongTouchListener() {
        this.isLongPressNow = false;
        this.gestureListener = new GestureDetector.OnGestureListener() {
            // Returning false here does not stop the detector from timing the press for
            // onLongPress.
            public boolean onDown(final MotionEvent motionEvent) {
                return false;
            }
            
            public void onShowPress(final MotionEvent motionEvent) {
            }
            
            public boolean onSingleTapUp(final MotionEvent motionEvent) {
                return false;
            }
            
            public boolean onScroll(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float distanceX, final float distanceY) {
                return false;
            }
            
            public void onLongPress(final MotionEvent motionEvent) {
                LongTouchListener.this.startLongPress();
            }
            
            public boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float velocityX, final float velocityY) {
                return false;
            }
        };
    }
    
    private void cancelLongPress() {
        // Does nothing unless a press is active, so releasing after a short tap triggers no cancel
        // callback.
        if (!this.isLongPressNow) {
            return;
        }
        this.isLongPressNow = false;
        this.onCancelLongPress();
    }
    
    private void startLongPress() {
        // Sets the flag before the callback, so isLongPressNow already reads true inside
        // onStartLongPress.
        this.isLongPressNow = true;
        this.onStartLongPress();
    }
    
    protected abstract void onCancelLongPress();
    
    protected abstract void onStartLongPress();
    
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Without a view there is no context to build the detector, so the event is ignored and
        // reported as unhandled.
        if (view == null) {
            return false;
        }
        if (this.gestureDetector == null) {
            (this.gestureDetector = new GestureDetector(view.getContext(), this.gestureListener)).setIsLongpressEnabled(true);
        }
        // Every event goes to the detector first; the end check then runs on that same event, and
        // the return value reflects both.
        this.gestureDetector.onTouchEvent(motionEvent);
        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_UP) {
            this.cancelLongPress();
        }
        return this.isLongPressNow;
    }
}
