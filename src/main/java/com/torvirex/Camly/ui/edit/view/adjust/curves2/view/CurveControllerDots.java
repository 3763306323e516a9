/*
 * Edits a curve with free control points. A touch-down grabs the nearest control point within
 * 0.06, or else inserts a new point at the nearest sampled curve point within 0.06. Drags move
 * that point to the touch position, and a point dragged onto or past a neighbour's x is deleted.
 * The curve is resampled after the down and after each move. This class keeps its own model and
 * currentPoint, because the parent's are private.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

public class CurveControllerDots extends CurveController {

    private CurvePoint currentPoint;

    private CurveModel model;

    /**
     * The parent constructor calls the overridden setModel, so this class's model field is set
     * here; it has no initializer, so the value survives, while the parent's private model stays
     * null.
     */
    public CurveControllerDots(CurveModel model) {
        super(model);
    }

    private CurvePoint getPointAtCoordinate(float x, float y) {

        if (model == null) return null;
        if (model.getPoints() == null) return null;
        if (model.getPoints().size() == 0) return null;

        // Starting min at 1 and comparing strictly means the first of any equally close points
        // wins; only a distance under 0.06 counts as a hit, for example a point at (0.5, 0.5)
        // touched at (0.53, 0.54) is 0.05 away and is returned.
        double min = 1;
        CurvePoint min_i = null;

        for (CurvePoint point : model.getPoints()) {
            double distance = Math.sqrt(
                    (point.x - x) * (point.x - x)
                            + (point.y - y) * (point.y - y)
            );
            if (distance < min) {
                min = distance;
                min_i = point;
            }
        }
        if (min < 0.06)
            return min_i;

        return null;
    }

    /**
     * Same nearest-within-0.06 search as above, but over the sampled line, so a new point created
     * from the result lies on the current curve.
     */
    private PointF getPointAtCoordinateCurve(float x, float y) {

        if (model == null) return null;
        if (model.getCurveLinePoints() == null) return null;
        if (model.getCurveLinePoints().size() == 0) return null;

        double min = 1;
        PointF min_i = null;

        for (PointF point : model.getCurveLinePoints()) {
            double distance = Math.sqrt(
                    (point.x - x) * (point.x - x)
                            + (point.y - y) * (point.y - y)
            );
            if (distance < min) {
                min = distance;
                min_i = point;
            }
        }
        if (min < 0.06)
            return min_i;

        return null;
    }

    private void removePoint(CurvePoint currentPoint) {
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 0) return;
        if (!model.getPoints().contains(currentPoint)) return;
        if (currentPoint == null) return;
        List<CurvePoint> points = model.getPoints();
        // With only two points a replacement end point is added first, (0,0) if the first is
        // removed and otherwise (1,1), so the spline always keeps at least two points.
        if (points.size() == 2) {
            int currentPointId = points.indexOf(currentPoint);
            CurvePoint curvePoint2 = new CurvePoint(1f, 1f, false);
            if (currentPointId == 0) {
                curvePoint2.x = 0F;
                curvePoint2.y = 0F;
            }
            points.add(curvePoint2);
        }
        // Removal goes by reference, and the re-sort puts the replacement end point back into x
        // order.
        points.remove(currentPoint);
        model.sort();
    }

    /**
     * Neighbours are read by index before any re-sort, so they are the point's neighbours from
     * before the drag.
     */
    private void removePointOverlap() {
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 1) return;
        if (currentPoint == null) return;
        if (!model.getPoints().contains(currentPoint)) return;

        List<CurvePoint> points = model.getPoints();
        int currentPointId = points.indexOf(currentPoint);
        if (currentPointId == -1) return;
        CurvePoint curvePointRight = null;
        CurvePoint curvePointLeft = null;
        int currentPointIdRight = currentPointId + 1;
        int currentPointIdLeft = currentPointId - 1;
        if (currentPointIdRight >= 0 && currentPointIdRight < points.size())
            curvePointRight = points.get(currentPointIdRight);
        if (currentPointIdLeft >= 0 && currentPointIdLeft < points.size())
            curvePointLeft = points.get(currentPointIdLeft);
        // For example with x at 0, 0.4 and 1, dragging the middle point to x 1 meets its right
        // neighbour and deletes it; a second call for the left side then returns early because the
        // point is no longer in the list.
        if (curvePointRight != null) {
            if (currentPoint.x >= curvePointRight.x)
                removePoint(currentPoint);
        }
        if (curvePointLeft != null) {
            if (currentPoint.x <= curvePointLeft.x)
                removePoint(currentPoint);
        }
    }

    /**
     * Same sampling as the parent's, but it reads this class's model, since the parent's model
     * field is null here.
     */
    private void updateCurveSpline() {
        this.updateCurveSpline(255f, model.getCurveLinePoints());
        model.setCurveLinePoints255(model.getCurveLinePoints());
    }

    private void updateCurveSpline(final float sectionsNumber,
                                   List<PointF> curveLinePoints) {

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

            curveY = Math.max(0f, Math.min(1f, curveY));

            curveLinePoints.add(new PointF(curveX, curveY));
        }
    }

    @Override
    public boolean onTouch(float x, float y, final int action) {
        // A hit on an existing point takes priority over inserting a new one.
        if (action == MotionEvent.ACTION_DOWN) {
            currentPoint = getPointAtCoordinate(x, y);

            if (currentPoint == null) {
                PointF pointF = getPointAtCoordinateCurve(x, y);
                // Returning false tells the caller that a touch away from both the points and the
                // curve was not handled.
                if (pointF == null) return false;
                // addCurvePoint re-sorts, so the new point is already in x order before
                // resampling.
                currentPoint = new CurvePoint(pointF.x, pointF.y, true);
                model.addCurvePoint(currentPoint);
            }

            currentPoint.isSelected = true;
            updateCurveSpline();
        }

        // After an overlap deletion currentPoint stays set but is no longer in the list, so later
        // moves in the same gesture leave the model unchanged.
        if (action == MotionEvent.ACTION_MOVE) {
            if (currentPoint == null) return false;
            currentPoint.x = x;
            currentPoint.y = y;
            currentPoint.x = Math.max(0f, currentPoint.x);
            currentPoint.x = Math.min(1f, currentPoint.x);
            currentPoint.y = Math.max(0f, currentPoint.y);
            currentPoint.y = Math.min(1f, currentPoint.y);
            // Overlap removal runs before resampling, so a deleted point never reaches the new
            // samples.
            removePointOverlap();
            updateCurveSpline();
        }

        // Ending the gesture clears the flags and drops currentPoint, so a MOVE without a new down
        // returns false.
        if (action == MotionEvent.ACTION_OUTSIDE
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            model.clearSelection();
            currentPoint = null;
        }

        // Any other action code is also reported as handled.
        return true;
    }

    /**
     * Keeps its own reference and resamples with this class's updateCurveSpline.
     */
    @Override
    public void setModel(CurveModel model) {
        this.model = model;
        this.updateCurveSpline();
    }

}
