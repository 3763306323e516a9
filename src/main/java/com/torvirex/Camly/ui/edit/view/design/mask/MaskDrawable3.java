/*
 * Triangle mask whose hole points down: the apex is at the bottom center and the base runs along
 * the top edge.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Path;

public class MaskDrawable3 extends MaskDrawable {
    @Override
    protected void updatePath(int left, int top, int right, int bottom, Path path) {
        // The final lineTo returns to the start point, so the outline ends where it began.
        path.moveTo(left + (right - left) / 2, bottom);
        path.lineTo(right, top);
        path.lineTo(left, top);
        path.lineTo(left + (right - left) / 2, bottom);
    }
}
