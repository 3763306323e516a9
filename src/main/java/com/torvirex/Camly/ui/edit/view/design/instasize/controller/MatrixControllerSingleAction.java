/*
 * Locks each touch sequence to one kind of edit. The first finger movement past a slop of 15
 * pixels chooses move, scale or rotate, and the parent's handlers then run only for that kind
 * until the fingers lift. onTouchEvent updates this state from the raw events before passing each
 * event on, and the Force methods apply scale or rotation without the lock.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller.UtilsVector;

public class MatrixControllerSingleAction extends MatrixController {
    enum State {
        move, scale, rotate, none
    }

    /**
     * Stays in place from the moment it is chosen until setStateNone resets it.
     */
    private State state = State.none;
    /**
     * Finger positions at the start of the sequence; movement is measured from these, not from the
     * previous event.
     */
    private PointF lastPoint1 = null;
    private PointF lastPoint2 = null;
    private float touchSlop = 15;

    public MatrixControllerSingleAction(Context context) {
        super(context);
    }

    private void onTouchDown(MotionEvent event) {
        // Once a kind is chosen, or a start point is already recorded, later down events do not
        // move the reference points.
        if (state != State.none) return;

        if (lastPoint1 == null) {
            lastPoint1 = new PointF();
            lastPoint1.set(event.getX(0), event.getY(0));
        }

        if (lastPoint2 == null && event.getPointerCount() >= 2) {
            lastPoint2 = new PointF();
            lastPoint2.set(event.getX(1), event.getY(1));
        }
    }

    private void onTouchMove(MotionEvent event) {
        if (state != State.none) return;

        // One finger dragged beyond the slop is treated as a move.
        if (event.getPointerCount() == 1) {
            double length = UtilsVector.vectorLength(new double[]{lastPoint1.x - event.getX(0), lastPoint1.y - event.getY(0)});
            if (length > touchSlop) {
                state = State.move;
            }
        }

        if (event.getPointerCount() >= 2) {
            double deltaX = lastPoint1.x - event.getX(0);
            double deltaY = lastPoint1.y - event.getY(0);
            double length1 = UtilsVector.vectorLength(new double[]{deltaX, deltaY});

            double deltaX2 = lastPoint2.x - event.getX(1);
            double deltaY2 = lastPoint2.y - event.getY(1);
            double length2 = UtilsVector.vectorLength(new double[]{deltaX2, deltaY2});

            // The cosine is taken between the line to the other finger and this finger's direction
            // of travel. Example: fingers at (0,0) and (100,0) with the first moving to (-20,0)
            // gives cos -1, so scale; moving to (0,20) gives cos 0, so rotate.
            if (length1 > touchSlop) {
                double cos = UtilsVector.vectorAngleCos(
                        UtilsVector.vectorNormal(new double[]{lastPoint2.x - lastPoint1.x, lastPoint2.y - lastPoint1.y}),
                        UtilsVector.vectorNormal(new double[]{event.getX(0) - lastPoint1.x, event.getY(0) - lastPoint1.y}));
                // The threshold is about cos 45°: movement along the line joining the fingers
                // means scale, movement across it means rotate.
                if (Math.abs(cos) > 0.707106) {
                    state = State.scale;
                } else {
                    state = State.rotate;
                }
            }

            // The second finger is checked last, so its result wins when both fingers pass the
            // slop in the same event.
            if (length2 > touchSlop) {
                double cos = UtilsVector.vectorAngleCos(
                        UtilsVector.vectorNormal(new double[]{lastPoint1.x - lastPoint2.x, lastPoint1.y - lastPoint2.y}),
                        UtilsVector.vectorNormal(new double[]{event.getX(1) - lastPoint2.x, event.getY(1) - lastPoint2.y}));
                if (Math.abs(cos) > 0.707106) {
                    state = State.scale;
                } else {
                    state = State.rotate;
                }
            }
        }
    }

    private void onTouchUp(MotionEvent event) {
        // The lock is released only when at most one pointer remains or the sequence is cancelled;
        // lifting one of two fingers keeps the chosen kind.
        if (event.getPointerCount() <= 1 || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            setStateNone();
        }
    }

    private void setStateNone() {
        state = State.none;
        lastPoint1 = null;
        lastPoint2 = null;
    }

    @Override
    public void onRotation(double angle, Point p1, Point p2) {
        if (state != State.rotate) return;
        super.onRotation(angle, p1, p2);
    }

    @Override
    public void onScale(float scaleCoef, float scale) {
        if (state != State.scale) return;
        super.onScale(scaleCoef, scale);
    }

    /**
     * Skips the state lock, but the parent's edit-enable check still applies.
     */
    public void onScaleForce(float scaleCoef, float scale) {
        super.onScale(scaleCoef, scale);
    }

    public void onRotationForce(double angle, Point p1, Point p2) {
        super.onRotation(angle, p1, p2);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returning false reports the scroll as not handled while another kind, or none, is
        // active.
        if (state != State.move) return false;
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onScale(ScaleGestureDetector localScaleGestureDetector) {
        if (state != State.scale) return false;
        return super.onScale(localScaleGestureDetector);
    }

    /**
     * Calls the parent detector handler directly, skipping the check in the override above; the
     * parent then calls onScale(float, float), which dispatches to this class's override.
     */
    public boolean onScaleForce(ScaleGestureDetector localScaleGestureDetector) {
        return super.onScale(localScaleGestureDetector);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The state is updated before the event goes to the parent, so any callback the parent
        // raises for this event sees the new state.
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_POINTER_DOWN ||
                event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN ||
                event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN
        ) {
            onTouchDown(event);
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE ||
                event.getAction() == MotionEvent.ACTION_SCROLL) {
            onTouchMove(event);
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                event.getAction() == MotionEvent.ACTION_POINTER_UP ||
                event.getAction() == MotionEvent.ACTION_UP  ||
                event.getAction() == MotionEvent.ACTION_POINTER_1_UP ||
                event.getAction() == MotionEvent.ACTION_POINTER_2_UP
        ) {
            onTouchUp(event);
        }

        return super.onTouchEvent(event);
    }
}
