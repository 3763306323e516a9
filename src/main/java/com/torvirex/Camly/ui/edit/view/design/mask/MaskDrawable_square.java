/*
 * Traces the whole bounding box as a closed rectangle, so the mask shape covers the entire area.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Path;

public class MaskDrawable_square extends MaskDrawable {
	
    @Override
    protected void updatePath(int x1, int y1, int x2, int y2, Path path) {
        path.moveTo(x1, y1);
        path.lineTo(x2, y1);
        path.lineTo(x2, y2);
        path.lineTo(x1, y2);
        path.lineTo(x1, y1);
    }
}
