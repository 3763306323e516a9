/*
 * Checks SplineHelper, which after updatePoints maps an x in 0..1 to a curve value. The curve must
 * pass exactly through each given point and bow above the straight chords when a middle point is
 * raised. With only two points it must stay a straight line.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class SplineHelperTest {

    @Test
    public void curvePassesThroughItsPointsAndBendsBetweenThem() {
        SplineHelper spline = new SplineHelper();
        spline.updatePoints(Arrays.asList(new CurvePoint(0f, 0f, false), new CurvePoint(0.5f, 0.7f, false), new CurvePoint(1f, 1f, false)));

        assertEquals(0f, spline.interpolate(0f), 1e-6);
        assertEquals(0.7f, spline.interpolate(0.5f), 1e-6);
        assertEquals(1f, spline.interpolate(1f), 1e-6);
        // a raised middle point lifts the curve above the straight lines between the points
        assertTrue(spline.interpolate(0.25f) > 0.35f);
        assertTrue(spline.interpolate(0.75f) > 0.85f);
    }

    @Test
    public void twoPointsGiveAStraightLine() {
        SplineHelper spline = new SplineHelper();
        spline.updatePoints(Arrays.asList(new CurvePoint(0f, 0.2f, false), new CurvePoint(1f, 0.8f, false)));
        // The line from (0, 0.2) to (1, 0.8) gives 0.2 + 0.6 × 0.5 = 0.5 at the middle.
        assertEquals(0.5f, spline.interpolate(0.5f), 1e-6);
    }
}
