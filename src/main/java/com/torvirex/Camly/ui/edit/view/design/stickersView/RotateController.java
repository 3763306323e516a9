/*
 * Wraps the instasize rotate detector in an anonymous subclass whose callbacks forward to this
 * object's methods, so sticker code overrides these plain methods and never extends the detector
 * itself. Events enter through onTouchEvent, go to the wrapped detector, and come back as calls to
 * the overridable methods below. By default the down, scroll and scale callbacks return true and
 * the three rotation callbacks do nothing.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The sticker screens' form of design.instasize.controller.RotateController: the same gestures and callbacks,
 * with an onTouchEvent that returns nothing.
 */
public class RotateController {

    private final com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController detector;

    public RotateController(Context context) {
        // Each forward names RotateController.this because the anonymous class's own methods share
        // these names; an unqualified call would call itself without end.
        detector = new com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController(context) {
            @Override
            public boolean onDown(MotionEvent e) {
                return RotateController.this.onDown(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return RotateController.this.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onScale(ScaleGestureDetector scaleDetector) {
                return RotateController.this.onScale(scaleDetector);
            }

            @Override
            public void onRotationGestureStarted(double angle, Point p1, Point p2) {
                RotateController.this.onRotationGestureStarted(angle, p1, p2);
            }

            @Override
            public void onRotation(double angle, Point p1, Point p2) {
                RotateController.this.onRotation(angle, p1, p2);
            }

            @Override
            public void onRotationGestureEnded(double angle, double velocity, Point p1, Point p2) {
                RotateController.this.onRotationGestureEnded(angle, velocity, p1, p2);
            }
        };
    }

    public void onTouchEvent(MotionEvent event) {
        // The wrapped detector's result is dropped.
        detector.onTouchEvent(event);
    }

    /**
     * Returns true unless a subclass overrides it; the value is passed straight back to the
     * wrapped detector.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    public boolean onScale(ScaleGestureDetector detector) {
        return true;
    }

    /**
     * Empty defaults for the rotation callbacks; angles and the two finger points come straight
     * from the wrapped detector.
     */
    public void onRotationGestureStarted(double angle, Point p1, Point p2) {
    }

    public void onRotation(double angle, Point p1, Point p2) {
    }

    public void onRotationGestureEnded(double angle, double velocity, Point p1, Point p2) {
    }
}
