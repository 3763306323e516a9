/*
 * Edits a curve with five fixed handles. A touch-down picks one of five model points by which
 * fifth of the width x falls in. Vertical drags shift that point's y by a quarter of the finger's
 * movement. After each move the curve is resampled into 256 line points. An x of 0.8 or more reads
 * index 4, so the model must hold at least five points.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

public class CurveController {

    protected SplineHelper spline = new SplineHelper();
    private CurveModel model;

    private CurvePoint currentPoint;

    private PointF lastPressed = null;

    public CurveController(CurveModel model) {
        setModel(model);
    }

    /**
     * Samples into the model's line list and then points the 255 list at that same object, so
     * afterwards both getters return one list.
     */
    private void updateCurveSpline() {
        this.updateCurveSpline(255f, model.getCurveLinePoints());
        model.setCurveLinePoints255(model.getCurveLinePoints());
    }

    /**
     * With 255 sections the loop runs i = 0..255, giving 256 samples at x = i/255; samples left of
     * the first point or right of the last take that end's y, for example a first point at (0.1,
     * 0.2) gives y 0.2 for every x up to 0.1.
     */
    private void updateCurveSpline(final float sectionsNumber,
                                   List<PointF> curveLinePoints) {

        // Any failed guard returns before the list is cleared, so the previous samples stay
        // intact.
        if (spline == null) return;
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() < 2) return;
        if (curveLinePoints == null) return;
        if (sectionsNumber <= 0) return;

        CurvePoint first = model.getPoints().get(0);
        CurvePoint last = model.getPoints().get(model.getPoints().size() - 1);

        spline.updatePoints(model.getPoints());
        curveLinePoints.clear();

        float curveY, curveX;
        for (int i = 0; i <= sectionsNumber; i++) {
            curveX = (i * 1f) / sectionsNumber;
            if (curveX <= first.x)
                curveY = first.y;
            else if (curveX >= last.x)
                curveY = last.y;
            else
                curveY = spline.interpolate(curveX);

            // The spline can overshoot between points, so each sample is clamped into 0..1.
            curveY = Math.max(0f, Math.min(1f, curveY));

            curveLinePoints.add(new PointF(curveX, curveY));
        }
    }

    public boolean onTouch(float x, float y, final int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            lastPressed = new PointF(x, y);
            int point = 0;
            // Buckets x into fifths, for example x 0.5 selects point 2.
            if (x < 0.2f) point = 0;
            else if (x < 0.4f) point = 1;
            else if (x < 0.6f) point = 2;
            else if (x < 0.8f) point = 3;
            else if (x <= 1f) point = 4;
            currentPoint = model.getPoints().get(point);
            currentPoint.isSelected = true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // The point moves by a quarter of the finger's change in y, for example a drag from
            // 0.5 to 0.7 raises it by 0.05, and the result is then clamped to 0..1.
            float yAdd = lastPressed.y - y;
            currentPoint.y -= yAdd / 4f;
            currentPoint.y = Math.min(currentPoint.y, 1f);
            currentPoint.y = Math.max(currentPoint.y, 0f);
            updateCurveSpline();
        }

        // Updated on every action, so the next MOVE uses only the change since the previous event.
        lastPressed = new PointF(x, y);

        // Ending the gesture clears the flags but keeps currentPoint; the method reports every
        // action as handled.
        if (action == MotionEvent.ACTION_OUTSIDE
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP)
            model.clearSelection();

        return true;
    }

    /**
     * Resamples right away; the constructor also goes through here, so a new controller starts
     * with fresh samples.
     */
    public void setModel(CurveModel model) {
        this.model = model;
        this.updateCurveSpline();
    }

}
