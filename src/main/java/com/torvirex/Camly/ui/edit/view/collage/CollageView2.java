package com.torvirex.Camly.ui.edit.view.collage;

import android.content.Context;
import android.graphics.Matrix;

/**
 * The collage of the given cells, laid out at screen scale.
 */
public class CollageView2 extends CollageView {

    public CollageView2(Context context, ViewRect[] rects) {
        super(context);
        for (ViewRect rect : rects) addCell(new ViewRect(rect.getRect().left, rect.getRect().top,
                rect.getRect().right, rect.getRect().bottom, rect.isMain()));
    }

    /**
     * Maps a cell's rect on the screen to the picker's animation start. The cells are not scaled
     * inside this view, so the screen rect is already right: identity.
     */
    public Matrix getTransformationMatrixFromScreenForAnimationPicker() {
        return new Matrix();
    }
}
