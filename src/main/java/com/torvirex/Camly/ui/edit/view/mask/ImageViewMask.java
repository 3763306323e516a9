/*
 * Shows the photo under a shape mask and lets the mask's size, transparency and color be tuned
 * live. The MaskDrawable is drawn first. The photo is then composited over it with DST_ATOP, so
 * the mask shows only where the photo has pixels, and getCroppedImage renders the same composition
 * into a new bitmap. Size and alpha are kept as fractions and reapplied after layout and color
 * changes, because the mask's bounds depend on the view's pixel size. bindMaskAction copies the
 * current view geometry and mask settings into a MaskAction for the caller to apply.
 */
package com.torvirex.Camly.ui.edit.view.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

public class ImageViewMask extends ImageViewTouchSquare {

    /**
     * One drawable serves both on-screen drawing and getCroppedImage, which resizes it for a
     * moment; null means no mask is drawn.
     */
    private MaskDrawable mask = null;
    /**
     * Mask size as a fraction of each view side, where 1 is full size.
     */
    private float percentBounds;
    /**
     * Mask opacity as a fraction of 255; setMaskAlpha combines it with the background color's RGB.
     */
    private float percentAlpha;
    /**
     * Written by the last bind or crop: the bitmap's bounds relative to the visible region, and
     * that region's size. Both start as the unit square.
     */
    private RectF fromCrop = new RectF(0f, 0f, 1f, 1f);
    private RectF toCrop = new RectF(0f, 0f, 1f, 1f);

    /**
     * Centers a box whose sides are percent times each side. For example, 0.5 on 1000x800 gives
     * width 500, height 400 and bounds (250,200,750,600). A null mask is ignored.
     */
    public static void setMaskBounds(float percent, int widthAll, int heightAll, MaskDrawable mask) {
        if (mask != null) {
            int width = (int) (widthAll * percent);
            int heignt = (int) (heightAll * percent);
            int left = (widthAll - width) / 2;
            int top = (heightAll - heignt) / 2;
            int right = left + width;
            int bottom = top + heignt;
            mask.setBounds(left, top, right, bottom);
        }
    }


    public ImageViewMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Puts the view on a software layer so the MULTIPLY and DST_ATOP compositing in onDraw
            // runs on its own layer; a failure here is only logged.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * maskAction is left unchanged when there is no bitmap or no image matrix.
     */
    public void bindMaskAction(MaskAction maskAction) {
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            RectF rect = new RectF(0, 0, width, height);

            RectF imageRect = new RectF(0, 0, getWidth(), getHeight());
            Matrix matrix = getImageMatrix();

            if (matrix != null) {
                Matrix baseMatrixInvert = new Matrix();
                // Inverting the display matrix maps the view's rectangle into bitmap pixels, which
                // gives the visible part of the photo.
                matrix.invert(baseMatrixInvert);
                baseMatrixInvert.mapRect(imageRect);

                // Measures the bitmap bounds from the visible region's corner. For example, a
                // 1000x800 bitmap seen through region (100,0,900,800) becomes (-100,0,900,800).
                rect.top -= imageRect.top;
                rect.bottom -= imageRect.top;
                rect.left -= imageRect.left;
                rect.right -= imageRect.left;

                fromCrop = new RectF(rect);
                toCrop = new RectF(0, 0, (int) imageRect.width(), (int) imageRect.height());
                // Expresses the visible region as fractions of the bitmap's width and height (the
                // shift above leaves fromCrop's size unchanged); the example above gives
                // (0.1,0,0.9,1).
                RectF cropRect = new RectF(imageRect);
                cropRect.left /= fromCrop.width();
                cropRect.right /= fromCrop.width();
                cropRect.top /= fromCrop.height();
                cropRect.bottom /= fromCrop.height();
                maskAction.setBitmapProportion(new RectF(fromCrop));
                maskAction.setToCrop(cropRect);
                maskAction.setPadding(percentBounds);
                maskAction.setAlpha(percentAlpha);
                maskAction.setColor(this.color);
            }
        }
    }


    @Override
    public Bitmap getCroppedImage() {
        Bitmap t = getBitmap();

        // With no bitmap, returns a blank 1x1 ARGB bitmap rather than null.
        if (t == null) {
            t = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            return t;
        } else {
            int width = t.getWidth();
            int height = t.getHeight();
            RectF rect = new RectF(0, 0, width, height);
            RectF imageRect = new RectF(0, 0, getWidth(), getHeight());
            Matrix matrix = getImageMatrix();

            if (matrix != null) {
                Matrix baseMatrixInvert = new Matrix();
                matrix.invert(baseMatrixInvert);
                baseMatrixInvert.mapRect(imageRect);
                rect.top -= imageRect.top;
                rect.bottom -= imageRect.top;
                rect.left -= imageRect.left;
                rect.right -= imageRect.left;
                // The output is the size of the visible region in bitmap pixels, so the current
                // zoom and pan decide what is kept.
                Bitmap bitmap = Bitmap.createBitmap((int) imageRect.width(), (int) imageRect.height(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setDither(true);
                paint.setFilterBitmap(true);
                // With DST_ATOP, the result takes the photo's alpha and blends the mask over the
                // photo by the mask's own alpha, so nothing outside the photo survives.
                PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
                paint.setXfermode(mode);


                Canvas canvas = new Canvas(bitmap);
                if (mask != null) {
                    // Scales the mask to the output bitmap, then restores it to the view's size,
                    // because the same drawable is also drawn on screen.
                    setMaskBounds(percentBounds, bitmap.getWidth(), bitmap.getHeight(), mask);
                    mask.draw(canvas);

                    setMaskBounds(percentBounds);
                }
                // Draws the photo at its offset inside the region, where the DST_ATOP paint blends
                // it with the mask already on the canvas.
                canvas.drawBitmap(t, rect.left, rect.top, paint);

                fromCrop = new RectF(rect);
                toCrop = new RectF(0, 0, (int) imageRect.width(), (int) imageRect.height());

                return bitmap;
            }
        }
        // Reached only when the image matrix is null; the bitmap is then returned unmasked.
        return t;
    }

    @Nullable
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // A FastBitmapDrawable result overrides a BitmapDrawable one. If neither yields a bitmap,
        // the activity's bitmap is used, provided it is not recycled.
        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
            bitmap = bitmapDrawable.getBitmap();
        }

        if (getDrawable() instanceof FastBitmapDrawable) {
            FastBitmapDrawable bitmapDrawable = (FastBitmapDrawable) getDrawable();
            bitmap = bitmapDrawable.getBitmap();
        }


        if (bitmap == null) {
            if (getContext() instanceof EditActivity) {
                EditActivity activity = (EditActivity) getContext();
                Bitmap b = activity.getBitmap();
                if (b != null && !b.isRecycled())
                    bitmap = b;
            }
        }


        return bitmap;
    }

    public MaskDrawable getMask() {
        return mask;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            // Multiplying by fully transparent color zeroes every pixel, which clears the layer
            // before the mask is drawn.
            canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
            if (mask != null) {
                mask.draw(canvas);
            }
            // Setting DST_ATOP on the drawable's own paint makes super.onDraw composite the photo
            // with the mask. The cast expects a FastBitmapDrawable; any failure is logged and ends
            // this frame's drawing.
            FastBitmapDrawable r = (FastBitmapDrawable) getDrawable();
            if (r != null) {

                Paint paint = r.getPaint();
                PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP);
                paint.setXfermode(mode);
            }
            super.onDraw(canvas);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Mask bounds use the view's pixel size, which layout has just set, so both stored
        // fractions are applied again.
        setMaskBounds(percentBounds);
        setMaskAlpha(percentAlpha);
    }

    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);

        // super stores the new color first, so recomputing alpha here tints the mask with that
        // color.
        setMaskAlpha(percentAlpha);
    }

    public void setMask(MaskDrawable mask) {
        this.mask = mask;
    }

    public void setMaskAlpha(float precent) {
        this.percentAlpha = precent;
        if (mask != null) {
            // Keeps the color's RGB and replaces its alpha. For example, 0.55 gives alpha 140, so
            // white becomes 0x8CFFFFFF.
            int alpha = (int) (255f * precent);

            int resultColor = (color & 0x00FFFFFF) | (alpha << 24);

            mask.setColor(resultColor);
        }
    }

    public void setMaskBounds(float percent) {
        this.percentBounds = percent;
        // Sizes the mask against the view's current dimensions. These are zero before layout, and
        // onLayout applies the stored fraction again.
        setMaskBounds(percent, getWidth(), getHeight(), mask);
    }
}
