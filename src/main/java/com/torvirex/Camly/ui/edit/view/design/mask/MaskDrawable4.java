/*
 * Diamond mask: the hole's corners sit at the midpoints of the four edges of the bounds.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Path;

public class MaskDrawable4 extends MaskDrawable {
    @Override
    protected void updatePath(int left, int top, int right, int bottom, Path path) {
        // The outline is not explicitly closed back to the top point. Filling the path closes it
        // implicitly, so the diamond still renders whole.
        path.moveTo(left + (right - left) / 2, top);
        path.lineTo(right, top + (bottom - top) / 2);
        path.lineTo(left + (right - left) / 2, bottom);
        path.lineTo(left, top + (bottom - top) / 2);
    }
}
