/*
 * Adapts the base rotate controller's gestures for painting by passing rotation, pinch and scroll
 * to one listener, with the angle turned from radians into degrees and the listener's return
 * values ignored. The listener must be set before any gesture arrives, since every callback calls
 * it without a null check.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController;

public class PaintGestureController extends RotateController {

    public interface PaintGestureListener {
        public boolean onRotation(double angle, Point p1, Point p2);
        public boolean onScale(float scaleFactor);
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy);
    }

    private PaintGestureListener listener;

    public PaintGestureController(Context context) {
        super(context);
    }

    @Override
    public void onRotation(double angle, Point p1, Point p2) {
        angle = Math.toDegrees(angle);
        listener.onRotation(angle, p1, p2);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // Passes the per-event scale factor, not a running total.
        listener.onScale(scaleFactor);
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
        listener.onScroll(e1, e2, dx, dy);
        return true;
    }

    public void setListener(PaintGestureListener listener) {
        this.listener = listener;
    }
}
