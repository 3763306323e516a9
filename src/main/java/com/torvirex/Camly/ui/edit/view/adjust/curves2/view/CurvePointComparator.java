/*
 * Orders curve points by ascending x only; null sorts before any point and points with equal x
 * compare equal.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import java.util.Comparator;

public class CurvePointComparator implements Comparator<CurvePoint> {

    @Override
    public int compare(CurvePoint lhs, CurvePoint rhs) {
        // The same reference, including two nulls, is equal at once.
        if (lhs == rhs) {
            return 0;
        }

        if (lhs == null && rhs == null) {
            return 0;
        }

        if (lhs == null && rhs != null) {
            return -1;
        }

        if (lhs != null && rhs == null) {
            return 1;
        }

        if (lhs.x > rhs.x)
            return 1;
        if (lhs.x < rhs.x)
            return -1;

        return 0;
    }

}
