/*
 * Holds the state of one curve: the editable control points, the point list that CurveDrawer
 * strokes as the curve line, and a third point list exposed to other users. The constructor and
 * reset fill each list with five points on the identity line from 0 to 1. addCurvePoint keeps
 * control points ordered by x through CurvePointComparator; the line point lists are not rebuilt
 * here.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CurveModel {

    private List<CurvePoint> points = new ArrayList<>();
    private List<PointF> curveLinePoints = new ArrayList<>();
    private List<PointF> curveLinePoints255 = new ArrayList<>();

    public CurveModel() {
        reset();
    }

    /**
     * Appends, then re-sorts by x so neighbouring points stay in order; always returns true.
     */
    public boolean addCurvePoint(CurvePoint e) {
        points.add(e);
        sort();
        return true;
    }

    /**
     * Clears isSelected on every control point.
     */
    public void clearSelection() {
        Iterator<CurvePoint> iterator = points.iterator();
        while (iterator.hasNext()) {
            CurvePoint p = iterator.next();
            p.isSelected = false;
        }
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
     * Clears the current lists in place instead of replacing them, so callers holding the returned
     * lists see the reset.
     */
    public void reset() {
        points.clear();
        curveLinePoints.clear();
        curveLinePoints255.clear();

        points.add(new CurvePoint(0, 0, false));
        points.add(new CurvePoint(0.25f, 0.25f, false));
        points.add(new CurvePoint(0.5f, 0.5f, false));
        points.add(new CurvePoint(0.75f, 0.75f, false));
        points.add(new CurvePoint(1, 1, false));

        curveLinePoints.add(new PointF(0, 0));
        curveLinePoints.add(new PointF(0.25f, 0.25f));
        curveLinePoints.add(new PointF(0.5f, 0.5f));
        curveLinePoints.add(new PointF(0.75f, 0.75f));
        curveLinePoints.add(new PointF(1, 1));

        curveLinePoints255.add(new PointF(0, 0));
        curveLinePoints255.add(new PointF(0.25f, 0.25f));
        curveLinePoints255.add(new PointF(0.5f, 0.5f));
        curveLinePoints255.add(new PointF(0.75f, 0.75f));
        curveLinePoints255.add(new PointF(1, 1));
    }

    /**
     * Replaces the list reference; a later reset then clears the list passed in here.
     */
    public void setCurveLinePoints255(List<PointF> curveLinePoints255) {
        this.curveLinePoints255 = curveLinePoints255;
    }

    /**
     * Collections.sort is stable, so points with equal x keep their relative order.
     */
    public void sort() {
        Collections.sort(points, new CurvePointComparator());
    }

}
