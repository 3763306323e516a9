/*
 * A whole-image variant of the blur presenter. It draws no outline, ignores sizing and scaling,
 * and its onDraw_ clears the entire target rather than cutting out a shaped area.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.view.ScaleGestureDetector;

public class GaussianBlurPresenterTotal extends GaussianBlurPresenter {
    @Override
    public void onDrawArea(Canvas canvas, Matrix canvasMatrix, int alpha) {

    }

    @Override
    public void onDraw_(Canvas canvas) {
        // Opaque black with DST_OUT sets every destination pixel to transparent, whatever the
        // state of maskMatrix.
        canvas.drawColor(0xFF000000, PorterDuff.Mode.DST_OUT);
    }

    @Override
    public void onInit(Context context) {
        super.onInit(context);
    }

    @Override
    public void onResetMaskSize(Bitmap currentBitmap) {

    }

    @Override
    public void onScale(ScaleGestureDetector detector, Bitmap currentBitmap) {

    }
}
