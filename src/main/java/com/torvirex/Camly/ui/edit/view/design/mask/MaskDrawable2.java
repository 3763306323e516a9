/*
 * Triangle mask whose hole points up: the apex is at the top center and the base runs along the
 * bottom edge.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Path;

public class MaskDrawable2 extends MaskDrawable {

    @Override
    protected void updatePath(int left, int top, int right, int bottom, Path path) {
        // The integer halving can put the apex half a pixel left of the true center when the width
        // is odd.
        path.moveTo(left + (right - left) / 2, top);
        path.lineTo(right, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left + (right - left) / 2, top);
    }

}
