/*
 * Zoomable image view that forces itself to a square size and can export the part of the image
 * currently visible. The background color set through setBackgroundColor is kept in a field. That
 * color fills areas of the export that the bitmap does not cover, and the masking subclass uses it
 * as its tint.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

public class ImageViewTouchSquare extends ImageViewTouch {

    /**
     * Shared with subclasses, which use it as the mask tint. Starts as white until
     * setBackgroundColor is called.
     */
    protected int color = Color.WHITE;

    public ImageViewTouchSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inverts the image matrix to map the view rectangle into bitmap pixels, then draws the bitmap
     * shifted by that region's top-left onto a canvas of the region's size. Expects the drawable
     * to hold a bitmap.
     */
    public Bitmap getCroppedImage() {

        Bitmap src = null;
        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawble = (BitmapDrawable) getDrawable();
            src = bitmapDrawble.getBitmap();
        }

        if (getDrawable() instanceof FastBitmapDrawable) {
            FastBitmapDrawable fastBitmapDrawable = (FastBitmapDrawable) getDrawable();
            src = fastBitmapDrawable.getBitmap();
        }

        int w = src.getWidth();
        int h = src.getHeight();

        int offset = 0;

        RectF cropRect = new RectF(offset, offset, w, h);
        RectF paddingRect = new RectF(offset, offset, getWidth(), getHeight());

        Matrix matrix = new Matrix(getImageMatrix());
        Matrix inverse = new Matrix();
        matrix.invert(inverse);

        inverse.mapRect(paddingRect);

        cropRect.top -= paddingRect.top;
        cropRect.bottom -= paddingRect.top;
        cropRect.left -= paddingRect.left;
        cropRect.right -= paddingRect.left;

        Bitmap result = Bitmap.createBitmap((int) paddingRect.width(), (int) paddingRect.height(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Canvas canvas = new Canvas(result);

        // Fills first, so any part of the visible region outside the bitmap, for example when
        // zoomed out, gets the background color.
        canvas.drawColor(color);

        canvas.drawBitmap(src, cropRect.left, cropRect.top, paint);

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the smaller of the two given sizes for both sides. For example, a width of 1080 and a
     * height of 1500 give w2 = 1500, so the else branch sets the height to 1080, and the view
     * measures as 1080x1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // force a square size

        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int w2 = (int) (h * 1.0f + 0.5);
        if (w > w2) {
            w = w2;
        } else {
            h = (int) (w / 1.0f + 0.5);
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

    }

    /**
     * Stores the color for getCroppedImage and subclasses, and sets it as a ColorDrawable
     * background.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.color = color;
        super.setBackgroundDrawable(new ColorDrawable(color));
    }

}
