/*
 * Detects a press that is held for a set delay without much movement. On ACTION_DOWN, a
 * main-looper Handler schedules onLongPress. Moving beyond the slop radius, lifting, cancelling or
 * touching outside removes the pending call. Callers must pass every touch event to onTouch,
 * because this class is not attached to a view. Subclasses supply onLongPress, which runs on the
 * main thread.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;

public abstract class LongClickListener
{
    private static final float TOUCH_SLOP_RADIUS = 8.0f;
    private Context context;
    private int delay;
    private Handler handler;
    private PointF startPoint;
    /**
     * Starts at 2 raw pixels and is replaced by 8 dp converted to pixels when a context is
     * available.
     */
    private float touchSlopRadius;
    private Runnable runnable;
    
    public LongClickListener(final Context context) {
        this.touchSlopRadius = 2.0f;
        // The delay is 200 ms unless the two-argument constructor or setDelay changes it.
        this.delay = 200;
        this.handler = new Handler(Looper.getMainLooper());
        this.runnable = new Runnable() {
            @Override
            public void run() {
                LongClickListener.this.onLongPress();
            }
        };
        this.context = context;
        if (context != null) {
            // Unit 1 is dip, so the radius becomes 8 times the display density in pixels, for
            // example 24 px at density 3. Without a context the 2 px default stays.
            this.touchSlopRadius = TypedValue.applyDimension(1, 8.0f, context.getResources().getDisplayMetrics());
        }
    }
    
    public LongClickListener(final Context context, final int delay) {
        this(context);
        this.delay = delay;
    }
    
    private double distanceTo(final PointF pointF, final float x, final float y) {
        // With no recorded start point the distance is 0, so a MOVE that arrives before any DOWN
        // never cancels.
        if (pointF == null) {
            return 0.0;
        }
        return Math.sqrt((pointF.x - x) * (pointF.x - x) + (pointF.y - y) * (pointF.y - y));
    }
    
    protected abstract void onLongPress();
    
    public void onTouch(final MotionEvent motionEvent) {
        if (motionEvent == null) {
            return;
        }
        if (this.handler == null) {
            return;
        }
        if (this.runnable == null) {
            return;
        }
        // Each DOWN first removes any pending call, so at most one long press is scheduled, and
        // then records where the touch began.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            this.handler.removeCallbacks(this.runnable);
            this.handler.postDelayed(this.runnable, this.delay);
            this.startPoint = new PointF(motionEvent.getX(), motionEvent.getY());
        }
        // The distance is Euclidean from the DOWN point. For example, moving 20 px right and 20 px
        // down gives about 28.3 px, which exceeds a 24 px radius and cancels the pending call.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && this.distanceTo(this.startPoint, motionEvent.getX(), motionEvent.getY()) > this.touchSlopRadius) {
            this.handler.removeCallbacks(this.runnable);
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            this.handler.removeCallbacks(this.runnable);
        }
    }
    
    /**
     * A new delay applies only to presses that start after the change, because a press already
     * scheduled used the old value.
     */
    public void setDelay(final int delay) {
        this.delay = delay;
    }
}
