/*
 * Orders CurvePoints by ascending x, with null before any point. Equal x returns 0, so a stable
 * sort such as Collections.sort keeps such points in their existing order.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import java.util.Comparator;

public class CurvePointComparator implements Comparator<CurvePoint> {
    @Override
    public int compare( CurvePoint p1, CurvePoint p2 ) {

        if (p1 == p2)
            return 0;

        if (p1 == null && p2 == null)
            return 0;

        if (p1 == null && p2 != null )
            return -1;

        if (p1 != null && p2 == null )
            return 1;

        if (p1.x > p2.x)
            return 1;
        else if (p1.x < p2.x)
            return -1;
        return 0;
    }
}
