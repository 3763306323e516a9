/*
 * Shows a square, zoomable image with a shape mask drawn over it, and can export the visible
 * region with that mask applied. The mask covers everything outside its shape with the background
 * color at an adjustable alpha. percentBounds sizes the mask as a fraction of the view and
 * percentAlpha sets that alpha. Both are reapplied on layout and on background changes, because
 * the mask's pixel bounds and color depend on the view size and color. getCroppedImage and
 * bindMaskAction invert the image matrix to find which part of the bitmap is visible. They then
 * either render that region or record its geometry into a MaskAction.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;
import com.torvirex.Camly.utils.Utils;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

public class ImageViewMask extends ImageViewTouchSquare {

    /**
     * When this is null, nothing masks the image and the export draws only the bitmap.
     */
    private MaskDrawable mask = null;

    /**
     * Updated by getCroppedImage and bindMaskAction. fromCrop is the bitmap rectangle shifted so
     * the visible top-left is the origin, and toCrop is the visible area's size in bitmap pixels.
     */
    private RectF fromCrop = new RectF(0, 0, 1, 1);
    private RectF toCrop = new RectF(0, 0, 1, 1);

    /**
     * percentBounds is a fraction of the view's width and height, and percentAlpha is 0 to 1,
     * scaled to an alpha byte in setMaskAlpha.
     */
    private float percentBounds;
    private float percentAlpha;

    public ImageViewMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Gives the view a software layer for its drawing. A failure is only printed, and
            // construction continues.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Centers a rectangle of the given fraction of w by h. For example, w=1000, h=800 and padding
     * 0.8 give 800x640 at offset 100,80, so the bounds are (100,80,900,720). A null mask is
     * ignored.
     */
    public static void setMaskBounds(float maskPadding, int w, int h, MaskDrawable mask) {
        if (mask != null) {
            int maskW = (int) (w * maskPadding);
            int maskH = (int) (h * maskPadding);
            int l = (w - maskW) / 2;
            int t = (h - maskH) / 2;
            mask.setBounds(l, t, l + maskW, t + maskH);
        }
    }

    /**
     * Records the current visible crop, mask size, alpha and color into the action without
     * rendering anything. It returns silently when there is no bitmap or no image matrix.
     */
    public void bindMaskAction(MaskAction action) {
        Bitmap src = getBitmap();
        if (src == null) {
            return;
        }
        int w = src.getWidth();
        int h = src.getHeight();

        RectF cropRect = new RectF(0, 0, w, h);
        RectF paddingRect = new RectF(0, 0, getWidth(), getHeight());

        Matrix matrix = getImageMatrix();
        if (matrix == null) {
            return;
        }
        // Inverts into a new Matrix so the view's own image matrix is left untouched. The mapped
        // rectangle is then the view area expressed in bitmap pixels.
        matrix = new Matrix();
        getImageMatrix().invert(matrix);

        matrix.mapRect(paddingRect);

        // Shifts the full-bitmap rectangle so the visible region's top-left becomes the origin.
        // This is the same offset that getCroppedImage later uses to draw the bitmap.
        cropRect.top -= paddingRect.top;
        cropRect.bottom -= paddingRect.top;
        cropRect.left -= paddingRect.left;
        cropRect.right -= paddingRect.left;

        fromCrop = new RectF(cropRect);
        toCrop = new RectF(0, 0, (int) paddingRect.width(), (int) paddingRect.height());

        // Divides by the bitmap size, because fromCrop was only translated, so its width and
        // height equal the bitmap's. For example, a 2000x2000 bitmap with visible bitmap region
        // (500,500,1500,1500) is stored as (0.25,0.25,0.75,0.75).
        RectF toCrop_normalized = new RectF(paddingRect);
        toCrop_normalized.left /= fromCrop.width();
        toCrop_normalized.right /= fromCrop.width();
        toCrop_normalized.top /= fromCrop.height();
        toCrop_normalized.bottom /= fromCrop.height();

        action.setBitmapProportion(new RectF(fromCrop));
        action.setToCrop(toCrop_normalized);
        action.setPadding(percentBounds);
        action.setAlpha(percentAlpha);
        action.setColor(color);
    }

    /**
     * Prefers the bitmap of the current drawable, with FastBitmapDrawable checked last so it wins.
     * Otherwise it falls back to the edit screen's bitmap, and a recycled one is treated as
     * absent. May return null.
     */
    public Bitmap getBitmap() {
        Bitmap src = null;

        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawble = (BitmapDrawable) getDrawable();
            src = bitmapDrawble.getBitmap();
        }

        if (getDrawable() instanceof FastBitmapDrawable) {
            FastBitmapDrawable fastBitmapDrawable = (FastBitmapDrawable) getDrawable();
            src = fastBitmapDrawable.getBitmap();
        }

        if (src == null && Utils.getEditActivity(getContext()) instanceof EditActivity) {
            EditActivity editActivity = Utils.getEditActivity(getContext());
            src = editActivity.getBitmap();
            if (src != null && src.isRecycled()) {
                src = null;
            }
        }

        return src;
    }

    /**
     * Returns a 1x1 blank bitmap when there is no source, and the whole uncropped source when
     * there is no image matrix. The result has the size of the visible bitmap region.
     */
    @Override
    public Bitmap getCroppedImage() {

        Bitmap src = getBitmap();
        if (src == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        int w = src.getWidth();
        int h = src.getHeight();

        int offset = 0;

        RectF cropRect = new RectF(offset, offset, w, h);
        RectF paddingRect = new RectF(offset, offset, getWidth(), getHeight());

        Matrix matrix = getImageMatrix();
        if (matrix == null) {
            return src;
        }

        matrix = new Matrix();
        getImageMatrix().invert(matrix);

        matrix.mapRect(paddingRect);

        cropRect.top -= paddingRect.top;
        cropRect.bottom -= paddingRect.top;
        cropRect.left -= paddingRect.left;
        cropRect.right -= paddingRect.left;

        Bitmap result = Bitmap.createBitmap((int) paddingRect.width(), (int) paddingRect.height(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // DST_ATOP keeps the mask, which is drawn first, on top of the bitmap drawn later. Only
        // pixels the bitmap covers survive, so the mask colors the image instead of a blank
        // canvas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        Canvas canvas = new Canvas(result);

        if (mask != null) {
            // The mask bounds are sized to the output bitmap for this draw, then reset to the view
            // size. The same drawable is also drawn by onDraw.
            ImageViewMask.setMaskBounds(percentBounds, result.getWidth(), result.getHeight(), mask);
            mask.draw(canvas);
            setMaskBounds(percentBounds);
        }

        canvas.drawBitmap(src, cropRect.left, cropRect.top, paint);

        // Stored so a later bindMaskAction or other reader sees the geometry of the last export.
        fromCrop = new RectF(cropRect);
        toCrop = new RectF(0, 0, (int) paddingRect.width(), (int) paddingRect.height());

        return result;
    }

    public MaskDrawable getMask() {
        return mask;
    }

    /**
     * Clears the canvas first, because MULTIPLY with a fully transparent color zeroes every pixel.
     * It then draws the mask and lets the superclass draw the image with DST_ATOP, so the mask
     * stays on top. Any error is only printed.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
            if (mask != null) {
                mask.draw(canvas);
            }

            FastBitmapDrawable drawable = (FastBitmapDrawable) getDrawable();

            if (drawable != null) {
                drawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            }

            super.onDraw(canvas);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The mask bounds are in view pixels, so they are recomputed after every layout from the
     * stored fraction. The alpha is reapplied at the same time.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        setMaskBounds(percentBounds);
        setMaskAlpha(percentAlpha);
    }

    /**
     * The superclass stores the new color, and the mask color is rebuilt from it so the mask tint
     * follows the background.
     */
    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        setMaskAlpha(percentAlpha);
    }

    public void setMask(MaskDrawable mask) {
        this.mask = mask;
    }

    /**
     * Keeps the RGB of the background color and replaces its alpha. For example, percent 0.5 gives
     * (int)127.5 = 127 = 0x7F, so white becomes 0x7FFFFFFF.
     */
    public void setMaskAlpha(float percent) {
        percentAlpha = percent;

        if (mask != null) {
            int color = (this.color & 0x00FFFFFF) | ((int) (percent * 255) << 24);
            mask.setColor(color);
        }
    }

    /**
     * Stores the fraction so onLayout and getCroppedImage can reapply it when the size changes.
     */
    public void setMaskBounds(float percent) {
        percentBounds = percent;
        setMaskBounds(percent, this.getWidth(), this.getHeight(), mask);
    }

}
