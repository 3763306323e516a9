/*
 * Zoomable image view that always measures as a square and can copy its visible region over a
 * chosen background color. onMeasure uses the smaller spec size for both sides. setBackgroundColor
 * keeps the color in a field that getCroppedImage paints under the photo and that subclasses
 * reuse. Drawing errors are logged instead of thrown.
 */
package com.torvirex.Camly.ui.edit.view.mask;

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
     * Background color shared with subclasses, which take its RGB for mask tinting; white until
     * set.
     */
    protected int color = Color.WHITE;

    public ImageViewTouchSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expects a BitmapDrawable or FastBitmapDrawable. It maps the view rectangle through the
     * inverted image matrix to find the visible bitmap region, then copies that region into a new
     * bitmap and fills any area outside the photo with color.
     */
    public Bitmap getCroppedImage() {
        Bitmap t = null;
        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable r = (BitmapDrawable) getDrawable();
            t = r.getBitmap();
        }

        if (getDrawable() instanceof FastBitmapDrawable) {
            FastBitmapDrawable r = (FastBitmapDrawable) getDrawable();
            t = r.getBitmap();
        }

        int width = t.getWidth();
        int height = t.getHeight();
        RectF rect = new RectF(0, 0, width, height);
        RectF imageRect = new RectF(0, 0, getWidth(), getHeight());
        Matrix matrix = new Matrix(getImageMatrix());
        Matrix baseMatrixInvert = new Matrix();
        matrix.invert(baseMatrixInvert);
        baseMatrixInvert.mapRect(imageRect);
        rect.top -= imageRect.top;
        rect.bottom -= imageRect.top;
        rect.left -= imageRect.left;
        rect.right -= imageRect.left;
        Bitmap bitmap = Bitmap.createBitmap((int) imageRect.width(), (int) imageRect.height(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Canvas canvas = new Canvas(bitmap);

        canvas.drawColor(color);
        canvas.drawBitmap(t, rect.left, rect.top, paint);

        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        float mScale = 1;

        // With a scale of 1, both sides take the smaller size, rounded by adding 0.5 before
        // truncating. For example, 1200x900 becomes 900x900 and 1080x1500 becomes 1080x1080.
        if (widthSpecSize > (int) (heightSpecSize * mScale + 0.5)) {
            widthSpecSize = (int) (heightSpecSize * mScale + 0.5);
        } else {
            heightSpecSize = (int) ((widthSpecSize / mScale) + 0.5);
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(widthSpecSize,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                heightSpecSize, MeasureSpec.EXACTLY));
    }

    public void setBackgroundColor(int color) {
        this.color = color;
        // Storing the color before replacing the background lets getCroppedImage and subclasses
        // read the same value.
        super.setBackgroundDrawable(new ColorDrawable(color));
    }

}
