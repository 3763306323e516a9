/*
 * Holds the curve's control points and two lists of sampled line points, and starts as the
 * identity line from (0,0) to (1,1). sort keeps the control points in ascending x, which spline
 * sampling relies on. The getters return the live lists, so any caller that changes them changes
 * the model.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CurveModel {

    private List<CurvePoint> points;
    private List<PointF> curveLinePoints;
    private List<PointF> curveLinePoints255;

    public CurveModel() {
        points = new ArrayList<>();
        points.add(new CurvePoint( 0f, 0f, false ));
        points.add(new CurvePoint( 1f, 1f, false ));

        curveLinePoints = new ArrayList<>();
        curveLinePoints.add(new PointF(0f, 0f));
        curveLinePoints.add(new PointF(1f, 1f));

        curveLinePoints255 = new ArrayList<>();
        curveLinePoints255.add(new PointF(0f, 0f));
        curveLinePoints255.add(new PointF(1f, 1f));
    }

    /**
     * Appends and then re-sorts by x, so indexes can shift; points with duplicate x are not
     * rejected, and the result is always true.
     */
    public boolean addCurvePoint(CurvePoint point) {
        points.add( point );
        sort();
        return true;
    }

    /**
     * Resets the selection flag on every control point.
     */
    public void clearSelection(){
        for (CurvePoint point : points)
            point.isSelected = false;
    }

    public List<PointF> getCurveLinePoints() {
        return curveLinePoints;
    }

    public List<PointF> getCurveLinePoints255() {
        return curveLinePoints255;
    }

    public List<CurvePoint> getPoints() {
        return points;
    }

    /**
     * Stores the given reference as is, so it may end up being the same object as curveLinePoints.
     */
    public void setCurveLinePoints255(List<PointF> curveLinePoints255) {
        this.curveLinePoints255 = curveLinePoints255;
    }

    public void sort() {
        Collections.sort(points, new CurvePointComparator());
    }
}
