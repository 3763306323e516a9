/*
 * Turns touch events into edits of a CurveModel's control points: a down event picks the nearest
 * point or inserts one on the drawn curve, move events drag it, and up, cancel or outside end the
 * drag. After each change the model's points go to a SplineHelper and the model's sampled curve
 * list is refilled. Touch coordinates are compared directly with model coordinates.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

public class CurveController {

    private CurveModel model;
    private SplineHelper spline = new SplineHelper();
    /**
     * The point being dragged; set on a down event and cleared on up, cancel or outside.
     */
    private CurvePoint currentPoint;

    public CurveController(CurveModel curveModel) {
        setModel(curveModel);
    }

    private CurvePoint getPointAtCoordinate(float x, float y) {
        if (model == null) return null;
        if (model.getPoints() == null) return null;
        if (model.getPoints().size() == 0) return null;

        CurvePoint res = null;
        // Starting at 1 means points a full unit or more away are never candidates; the 0.06
        // cutoff below then decides the hit. Example: a point at (0.5, 0.5) touched at (0.53,
        // 0.54) is 0.05 away, so it is returned.
        double minDistance = 1f;
        for (CurvePoint point : model.getPoints()) {
            double distance = Math.sqrt((point.x - x) * (point.x - x) + (point.y - y) * (point.y - y));
            if (distance < minDistance) {
                minDistance = distance;
                res = point;
            }
        }
        if (minDistance < 0.06) {
            return res;
        } else {
            return null;
        }
    }

    private PointF getPointAtCoordinateCurve(float x, float y) {
        if (model == null) return null;
        if (model.getCurveLinePoints() == null) return null;
        if (model.getCurveLinePoints().size() == 0) return null;

        PointF res = null;
        double minDistance = 1f;
        // Same nearest search, but over the sampled curve, so a touch near the line can start a
        // new point.
        for (PointF point : model.getCurveLinePoints()) {
            double distance = Math.sqrt((point.x - x) * (point.x - x) + (point.y - y) * (point.y - y));
            if (distance < minDistance) {
                minDistance = distance;
                res = point;
            }
        }
        if (minDistance < 0.06) {
            return res;
        } else {
            return null;
        }
    }

    private void removePoint(CurvePoint point) {
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 0) return;
        if (!model.getPoints().contains(point)) return;
        if (point == null) return;

        List<CurvePoint> points = model.getPoints();
        // With only two points left, a replacement end point is added first, (0, 0) when the first
        // is removed and (1, 1) otherwise, so the spline keeps the two points updateCurveSpline
        // requires.
        if (points.size() == 2) {
            int index = points.indexOf(point);
            CurvePoint pointTemp = new CurvePoint(1, 1, false);
            if (index == 0) {
                pointTemp.x = 0;
                pointTemp.y = 0;
            }
            points.add(pointTemp);
        }
        points.remove(point);
        model.sort();
    }

    private void removePointOverlap() {
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 1) return;
        if (currentPoint == null) return;
        if (!model.getPoints().contains(currentPoint)) return;

        List<CurvePoint> points = model.getPoints();
        int i = points.indexOf(currentPoint);

        if (i == -1) return;

        CurvePoint nextPoint;
        CurvePoint prevPoint;
        int next = i + 1;
        int prev = i - 1;
        if (next >= 0 && next < points.size()) {
            nextPoint = points.get(next);
        } else {
            nextPoint = null;
        }
        if (prev >= 0 && prev < points.size()) {
            prevPoint = points.get(prev);
        } else {
            prevPoint = null;
        }

        // A point dragged onto or past a neighbour's x is deleted; if both checks match, the
        // second call returns early since the point is gone.
        if (nextPoint != null) {
            if (currentPoint.x >= nextPoint.x) {
                removePoint(currentPoint);
            }
        }
        if (prevPoint != null) {
            if (currentPoint.x <= prevPoint.x) {
                removePoint(currentPoint);
            }
        }
    }

    private void updateCurveSpline() {
        // 255 steps give 256 samples; the same list is then passed to setCurveLinePoints255.
        updateCurveSpline(255, model.getCurveLinePoints());
        model.setCurveLinePoints255(model.getCurveLinePoints());
    }

    // Samples the curve at step + 1 evenly spaced x values in [0, 1], clamping y to [0, 1]
    private void updateCurveSpline(float step, List<PointF> curveLinePoints) {
        if (spline == null) return;
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() < 2) return;
        if (curveLinePoints == null) return;
        if (step <= 0) return;

        List<CurvePoint> points = model.getPoints();

        CurvePoint firstPoint = points.get(0);
        CurvePoint lastPoint = points.get(model.getPoints().size() - 1);

        spline.updatePoints(model.getPoints());

        curveLinePoints.clear();
        for (int i = 0; i <= step; i++) {
            float x = i * 1f / step;
            // Outside the first and last control points the curve stays flat at their y; for
            // example with 255 steps, i = 51 gives x = 0.2.
            float y = x <= firstPoint.x ? firstPoint.y : x >= lastPoint.x ? lastPoint.y : ((float) spline.interpolate(x));
            y = Math.max(0, Math.min(1, y));
            curveLinePoints.add(new PointF(x, y));
        }
    }

    public boolean onTouch(float x, float y, int action) {
        if (action == MotionEvent.ACTION_DOWN) {
            currentPoint = getPointAtCoordinate(x, y);
            if (currentPoint == null) {
                PointF res = getPointAtCoordinateCurve(x, y);
                // Returning false leaves the gesture unhandled when the touch missed both points
                // and curve.
                if (res == null) return false;
                currentPoint = new CurvePoint(res.x, res.y, true);
                model.addCurvePoint(currentPoint);
            }
            currentPoint.isSelected = true;
            updateCurveSpline();
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (currentPoint == null) return false;

            // The point follows the raw touch position unclamped; only sampled y values are
            // clamped.
            currentPoint.x = x;
            currentPoint.y = y;
            removePointOverlap();
            updateCurveSpline();
        }

        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_OUTSIDE ||
                action == MotionEvent.ACTION_UP) {
            model.clearSelection();
            currentPoint = null;
        }

        return true;
    }

    /**
     * Resamples at once so the model's curve list matches its points before drawing.
     */
    public void setModel(CurveModel model) {
        this.model = model;
        updateCurveSpline();
    }
}
