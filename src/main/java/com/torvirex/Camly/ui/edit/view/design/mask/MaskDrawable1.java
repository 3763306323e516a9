/*
 * Circular mask: the hole is a circle centered in the bounds, with a radius of half the shorter
 * side.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Path;

public class MaskDrawable1 extends MaskDrawable {
    @Override
    protected void updatePath(int left, int top, int right, int bottom, Path path) {
        // Uses integer halves. For example, bounds of 200x100 give ovalW 100 and ovalH 50, so the
        // radius is 50.
        int ovalW = (right - left) / 2;
        int ovalH = (bottom - top) / 2;
        path.addCircle(left + ovalW, top + ovalH, Math.min(ovalW, ovalH), Path.Direction.CCW);
    }
}
