/*
 * Feeds every touch event first to the scale detector, then to its own rotation tracking, then to
 * the gesture detector, and always consumes it. Rotation tracking starts when a second finger
 * comes down, or on the first two-finger move while no rotation is running. It reports each
 * event's change of angle and, when a finger lifts or the stream is cancelled, the total turn
 * since the start along with the last angular velocity.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.controller;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * One touch stream read as scroll/fling (GestureDetector), pinch (ScaleGestureDetector) and two-finger rotation.
 * Subclasses override the callbacks they use; onRotation receives the change of the finger line's angle since the
 * previous event, in radians, with the two finger positions.
 */
public class RotateController implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    /**
     * Angles are in radians from atan2; velocity is in radians per second.
     */
    private boolean inRotation = false;
    private double startAngle, lastAngle;
    private long lastTime;
    private double velocity;
    /**
     * The same two Point objects go to every callback, so a callback that keeps them sees them
     * change on later events.
     */
    private final Point p1 = new Point(), p2 = new Point();

    public RotateController(Context context) {
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        detectRotation(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the stream coming to this controller.
        return true;
    }

    private void detectRotation(MotionEvent event) {
        int action = event.getActionMasked();
        // Only the first two pointers count, and their positions are truncated to whole pixels.
        boolean twoFingers = event.getPointerCount() >= 2;
        if (twoFingers) {
            p1.set((int) event.getX(0), (int) event.getY(0));
            p2.set((int) event.getX(1), (int) event.getY(1));
        }
        // The move case restarts tracking after it has ended, for example when one of three
        // fingers lifts and two stay down.
        if (twoFingers && (action == MotionEvent.ACTION_POINTER_DOWN || (action == MotionEvent.ACTION_MOVE && !inRotation))) {
            inRotation = true;
            startAngle = lastAngle = angle(event);
            lastTime = event.getEventTime();
            velocity = 0;
            onRotationGestureStarted(0, p1, p2);
        } else if (twoFingers && action == MotionEvent.ACTION_MOVE) {
            double angle = angle(event);
            double delta = angle - lastAngle;
            // the line's angle jumps by 2*PI where atan2 wraps
            if (delta > Math.PI) { delta -= 2 * Math.PI; startAngle += 2 * Math.PI; }
            // Example: lastAngle 3.1 and angle -3.1 give delta -6.2, corrected to about 0.08;
            // startAngle moves by 2*PI as well, so lastAngle - startAngle still gives the true
            // total turn.
            if (delta < -Math.PI) { delta += 2 * Math.PI; startAngle -= 2 * Math.PI; }
            long dt = event.getEventTime() - lastTime;
            // Example: 0.05 rad in 10 ms gives 5 rad/s; events with the same timestamp keep the
            // previous velocity.
            if (dt > 0) velocity = delta * 1000.0 / dt;
            lastAngle = angle;
            lastTime = event.getEventTime();
            if (delta != 0) onRotation(delta, p1, p2);
        } else if (inRotation && (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL)) {
            inRotation = false;
            onRotationGestureEnded(lastAngle - startAngle, velocity, p1, p2);
        }
    }

    private static double angle(MotionEvent event) {
        // The angle of the line from finger 0 to finger 1, within (-PI, PI].
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }

    public void onRotationGestureStarted(double angle, Point p1, Point p2) {
    }

    public void onRotation(double angle, Point p1, Point p2) {
    }

    public void onRotationGestureEnded(double angle, double velocity, Point p1, Point p2) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
