/*
 * Sorts a touch gesture into one kind of motion, held in state, before the base RotateController
 * sees the event. The first motion past touchSlop picks a horizontal or vertical move for one
 * finger, or scale or rotate for two. That choice stays fixed until the gesture ends. onTouchEvent
 * sends down, move and up events to the three private handlers and then always passes the event on
 * to super. getState lets callers read the chosen kind.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController;
import com.torvirex.Camly.utils.Utils;

public class RotateControllerSingleAction extends RotateController {
    /**
     * none means nothing is chosen yet; while state is anything else, onTouchDown and onTouchMove
     * return at once.
     */
    public enum State {
        moveX,
        moveY,
        scaleX,
        scaleY,
        rotate,
        none
    }

    /**
     * Finger positions saved at touch-down. Moves are always measured from these points, which are
     * not updated while the gesture goes on, so the distance adds up from the start.
     */
    private PointF lastPoint1 = null, lastPoint2 = null;
    private State state = State.none;
    /**
     * Holds 8 in dp until the constructor changes it to pixels; motion must pass this distance
     * before a state is chosen.
     */
    private float touchSlop = 8;

    public RotateControllerSingleAction(Context context) {
        super(context);

        touchSlop = Utils.dpToPx(touchSlop, context);
    }

    /**
     * Saves each finger's first position only once: lastPoint1 when it is null, and lastPoint2
     * when a second pointer is present. Later down events leave saved points as they are.
     */
    private void onTouchDown(MotionEvent event) {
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

    /**
     * One finger is sorted by its main axis. Example, with touchSlop at 8 px: a move of dx 10, dy
     * 3 has length about 10.4, which is more than 8, and |10| > |3|, so the state is moveX.
     */
    private void onTouchMove(MotionEvent event) {
        if (state != State.none) return;

        if (event.getPointerCount() == 1) {
            float dx1 = lastPoint1.x - event.getX(0);
            float dy1 = lastPoint1.y - event.getY(0);


            double d1 = Utils.vectorLength(new double[]{dx1, dy1});

            if (d1 > touchSlop) {
                if (Math.abs(dx1) > Math.abs( dy1 )) {
                    state = State.moveX;
                }  else {
                    state = State.moveY;
                }
            }
        }

        // Each finger that has passed the slop is checked in turn. When both have, finger two is
        // checked second and its result replaces finger one's.
        if (event.getPointerCount() >= 2) {
            float dx1 = lastPoint1.x - event.getX(0);
            float dy1 = lastPoint1.y - event.getY(0);

            float dx2 = lastPoint2.x - event.getX(1);
            float dy2 = lastPoint2.y - event.getY(1);

            double d1 = Utils.vectorLength(new double[] {dx1, dy1});
            double d2 = Utils.vectorLength(new double[] {dx2, dy2});

            // Movement along the line between the fingers means scaling, across it means rotation
            if (d1 > touchSlop) {
                // Compares the unit vector from finger one toward finger two with finger one's
                // unit move. The limit 0.707106 is about cos 45°. Example: fingers at (100,100)
                // and (200,100); finger one moves to (85,100), giving directions (1,0) and (-1,0)
                // and a value of -1. Its absolute value 1 is above the limit, and the fingers are
                // 115 apart in x and 0 in y, so the state is scaleX. A move to (100,115) gives 0
                // instead, so the state is rotate.
                double g1 = Utils.vectorAngleCos(
                        Utils.vectorNormal(new double[]{lastPoint2.x - lastPoint1.x, lastPoint2.y - lastPoint1.y}),
                        Utils.vectorNormal(new double[]{event.getX(0) - lastPoint1.x, event.getY(0) - lastPoint1.y})
                );

                if (Math.abs(g1) > 0.707106) {
                    if (Math.abs(event.getX(0) - event.getX(1)) > Math.abs(event.getY(0) - event.getY(1))) {
                        state = State.scaleX;
                    } else {
                        state = State.scaleY;
                    }
                } else {
                    state = State.rotate;
                }
            }

            // The same test seen from finger two: the line points back toward finger one, and the
            // move is measured from finger two's saved point.
            if (d2 > touchSlop) {
                double g1 = Utils.vectorAngleCos(
                        Utils.vectorNormal(new double[]{lastPoint1.x - lastPoint2.x, lastPoint1.y - lastPoint2.y}),
                        Utils.vectorNormal(new double[]{event.getX(1) - lastPoint2.x, event.getY(1) - lastPoint2.y})
                );

                if (Math.abs(g1) > 0.707106) {
                    if (Math.abs(event.getX(0) - event.getX(1)) > Math.abs(event.getY(0) - event.getY(1))) {
                        state = State.scaleX;
                    } else {
                        state = State.scaleY;
                    }
                } else {
                    state = State.rotate;
                }
            }
        }
    }

    /**
     * Clears the gesture only when one pointer or none is left, or on cancel. Lifting one of two
     * fingers keeps both the state and the saved points.
     */
    private void onTouchUp(MotionEvent event) {
        if (event.getPointerCount() <= 1 || event.getAction() == MotionEvent.ACTION_CANCEL) {
            state = State.none;
            lastPoint1 = null;
            lastPoint2 = null;
        }
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares the full getAction value, which also carries the pointer index, so only these
        // exact values count as a touch-down.
        if (
                (event.getAction() == MotionEvent.ACTION_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_POINTER_1_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) ||
                (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
            )
            onTouchDown(event);

        if (
                (event.getAction() == MotionEvent.ACTION_MOVE) ||
                (event.getAction() == MotionEvent.ACTION_SCROLL)
        )
            onTouchMove(event);

        if (
                (event.getAction() == MotionEvent.ACTION_UP) ||
                (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                (event.getAction() == MotionEvent.ACTION_OUTSIDE) ||
                (event.getAction() == MotionEvent.ACTION_POINTER_1_UP) ||

                (event.getAction() == MotionEvent.ACTION_POINTER_UP) ||
                (event.getAction() == MotionEvent.ACTION_POINTER_2_UP)

                )
            onTouchUp(event);

        // Sorting never uses up the event; the base controller gets it and decides the return
        // value.
        return super.onTouchEvent(event);
    }
}
