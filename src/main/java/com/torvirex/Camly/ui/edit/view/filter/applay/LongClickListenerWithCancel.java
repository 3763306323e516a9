/*
 * A View.OnTouchListener version of the long-press timer that also reports when a long press ends.
 * A single-pointer ACTION_DOWN schedules a main-looper runnable that sets isLongPressedNow and
 * calls onLongPressStart. Moving past the slop radius before the runnable fires removes it. UP,
 * CANCEL or OUTSIDE remove the timer and, if the press had started, clear the flag and call
 * onLongPressCanceled. onTouch returns the flag, so the event is reported as handled only while a
 * long press is active.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public abstract class LongClickListenerWithCancel implements View.OnTouchListener
{
    private static final float TOUCH_SLOP_RADIUS = 8.0f;
    private Context context;
    private int delay;
    private Handler handler;
    private PointF startPoint;
    private float touchSlopRadius;
    /**
     * True from the moment the timer fires until the next UP, CANCEL or OUTSIDE event; moving does
     * not clear it.
     */
    private boolean isLongPressedNow;
    private Runnable runnable;
    
    public LongClickListenerWithCancel(final Context context) {
        this.touchSlopRadius = 2.0f;
        // The delay defaults to 500 ms. The slop radius starts at 2 px and becomes 8 dp in pixels
        // when a context is given.
        this.delay = 500;
        this.isLongPressedNow = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = new Runnable() {
            @Override
            public void run() {
                LongClickListenerWithCancel.this.isLongPressedNow = true;
                LongClickListenerWithCancel.this.onLongPressStart();
            }
        };
        this.context = context;
        if (context != null) {
            this.touchSlopRadius = TypedValue.applyDimension(1, 8.0f, context.getResources().getDisplayMetrics());
        }
    }
    
    public LongClickListenerWithCancel(final Context context, final int delay) {
        this(context);
        this.delay = delay;
    }
    
    private void cancelOnLongPress() {
        // Calls onLongPressCanceled only if a press actually started, so a release before the
        // timer fires reports no cancel.
        if (!this.isLongPressedNow) {
            return;
        }
        this.isLongPressedNow = false;
        this.onLongPressCanceled();
    }
    
    private double distanceTo(final PointF pointF, final float x, final float y) {
        // A missing start point yields 0, so stray MOVE events before a DOWN never cancel the
        // timer.
        if (pointF == null) {
            return 0.0;
        }
        return Math.sqrt((pointF.x - x) * (pointF.x - x) + (pointF.y - y) * (pointF.y - y));
    }
    
    public boolean isLongPressedNow() {
        return this.isLongPressedNow;
    }
    
    protected abstract void onLongPressCanceled();
    
    protected abstract void onLongPressStart();
    
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        if (motionEvent == null) {
            return false;
        }
        if (this.handler == null) {
            return false;
        }
        if (this.runnable == null) {
            return false;
        }
        // The timer starts only for a DOWN that carries at most one pointer; any earlier pending
        // call is removed first.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && motionEvent.getPointerCount() <= 1) {
            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.runnable, this.delay);
            this.startPoint = new PointF(motionEvent.getX(), motionEvent.getY());
        }
        // Once the press has fired, moving only removes a timer that has already run; the flag and
        // the callbacks are unaffected.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.distanceTo(this.startPoint, motionEvent.getX(), motionEvent.getY()) > this.touchSlopRadius) {
            this.handler.removeCallbacks(this.runnable);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            this.handler.removeCallbacks(this.runnable);
            this.cancelOnLongPress();
        }
        // Events go unclaimed until the long press starts, and from then until it ends they are
        // reported as handled.
        return this.isLongPressedNow;
    }
    
    public void setDelay(final int delay) {
        // Affects only timers scheduled after the change.
        this.delay = delay;
    }
}
