/*
 * A linear variant of the blur presenter. The mask is a horizontal band far wider than the bitmap,
 * so it reads as a strip through the image at any rotation. Gesture handling and compositing are
 * inherited. The outline becomes two lines along the band's top and bottom edges, and scaling is
 * limited by the matrix's own scale factor rather than by bitmap size.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.R;

public class GaussianBlurPresenterLine extends GaussianBlurPresenter {
    @Override
    public void onDrawArea(Canvas canvas, Matrix canvasMatrix, int alpha) {
        Rect bounds = mask.getBounds();

        // The corners are ordered top-left, top-right, bottom-left, bottom-right. After mapping,
        // the first pair gives the top edge and the second the bottom, so rotation tilts both
        // lines.
        float[] corners = {
                bounds.left, bounds.top,
                bounds.right, bounds.top,

                bounds.left, bounds.bottom,
                bounds.right, bounds.bottom

        };
        maskMatrix.mapPoints(corners);
        canvasMatrix.mapPoints(corners);

        paintArea.setAlpha(alpha);

        // As in the radial outline, a wide dark half-alpha stroke is drawn first and a thin white
        // full-alpha stroke on top.
        paintArea.setStrokeWidth(5);
        paintArea.setColor(colorShadow);
        paintArea.setAlpha(alpha/2);

        canvas.drawLine(corners[0], corners[1], corners[2], corners[3], paintArea);
        canvas.drawLine(corners[4], corners[5], corners[6], corners[7], paintArea);

        paintArea.setStrokeWidth(3);
        paintArea.setColor(colorArea);
        paintArea.setAlpha(alpha);

        canvas.drawLine(corners[0], corners[1], corners[2], corners[3], paintArea);
        canvas.drawLine(corners[4], corners[5], corners[6], corners[7], paintArea);

    }

    @Override
    public void onInit(Context context) {
        // The base call creates the paints and loads the radial mask. The linear mask then
        // replaces it.
        super.onInit(context);

        if (context == null) return;
        if (context.getResources() == null) return;

        mask = (BitmapDrawable) context.getResources().getDrawable(R.drawable.blur_linear_mask);
        if(mask == null) return;
        if(mask.getPaint() == null) return;
        mask.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    public void onResetMaskSize(Bitmap currentBitmap) {
        // The band covers the middle half of the height and reaches four diagonals past each side.
        // For 300x400, the diagonal is 500 and x = 2000, so the bounds are (-2000, 100, 2300,
        // 300).
        int y = currentBitmap.getHeight() / 4;
        int x = (int) Math.sqrt((currentBitmap.getWidth() * currentBitmap.getWidth()) + (currentBitmap.getHeight() * currentBitmap.getHeight()));

        x *= 4;

        mask.setBounds(-x, currentBitmap.getHeight() / 4, currentBitmap.getWidth() + x, currentBitmap.getHeight() - y);
    }

    @Override
    public void onScale(ScaleGestureDetector detector, Bitmap currentBitmap) {
        float scaleFactor = detector.getScaleFactor();
        Rect bounds = mask.getBounds();

        float[] center = {bounds.centerX(), bounds.centerY()};
        maskMatrix.mapPoints(center);
        float currentX = center[0];
        float currentY = center[1];

        maskMatrix.postScale(scaleFactor, scaleFactor, currentX, currentY);

        float maxR = 2;
        float minR = 0.25f;

        // The mapped unit radius is the current scale of maskMatrix. Scale must stay within
        // 0.25..2. At scale 1.9, a factor of 1.1 gives 2.09, so that step is undone.
        float amx = maskMatrix.mapRadius(1);

        if(amx > maxR ||  amx < minR) {
            maskMatrix.postScale(1f/scaleFactor, 1f/scaleFactor, currentX, currentY);
        }

        normolizeCenter(currentBitmap);
    }
}
