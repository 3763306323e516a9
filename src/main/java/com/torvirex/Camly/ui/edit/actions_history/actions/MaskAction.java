/*
 * Produces a cropped copy of the source bitmap with a tinted, semi-transparent shape composited
 * over it. applyWithOOM turns the fractional crop into pixels, builds the mask drawable from
 * typeId through MaskFactory, tints it with color at the given alpha, and sizes it with padding to
 * the output. It then draws the cropped source under the mask. applyTransform maps the crop's
 * corners through the matrix UtilsRect builds from the start points to fromTo, so callers can
 * follow where the crop lands.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.view.design.mask.ImageViewMask;
import com.torvirex.Camly.ui.edit.view.design.mask.MaskDrawable;
import com.torvirex.Camly.ui.edit.view.design.mask.MaskFactory;
import com.torvirex.Camly.utils.UtilsRect;

public class MaskAction extends BaseAction {
    /**
     * Transient, so serialization skips it; call setContext before applying, since the mask
     * factory receives it.
     */
    private transient Context context;
    private RectF crop;
    private float padding;
    private int typeId;
    private int color;
    private float alpha;

    private RectF bitmapProportion = new RectF(0, 0, 1, 1);

    public void setContext(Context context) {
        this.context = context;
    }

    public void setToCrop(RectF crop) {
        this.crop = crop;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setBitmapProportion(RectF bitmapProportion) {
        this.bitmapProportion = bitmapProportion;
    }

    @Override
    public PointF[] applyTransform(PointF[] fromTo) {
        RectF rectF = new RectF(crop);
        PointF[] input = UtilsRect.createStartRect10();
        Matrix matrix = UtilsRect.getMatrixPolyToPoly(input, fromTo);
        PointF[] pointFS = UtilsRect.rectToPoints(rectF);
        PointF[] output = UtilsRect.applayMatrixToPoints(pointFS, matrix);
        return UtilsRect.clonePoints(output);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap src) throws OutOfMemoryError {
        // crop holds fractions of the source size; for a 400x300 source and crop (0.25, 0, 0.75,
        // 1) this gives left 100 and right 300, a 200x300 pixel area.
        RectF cropRect = new RectF();
        cropRect.left = crop.left * src.getWidth();
        cropRect.top = crop.top * src.getHeight();
        cropRect.bottom = crop.bottom * src.getHeight();
        cropRect.right = crop.right * src.getWidth();


        MaskFactory maskFactory = new MaskFactory();
        MaskDrawable maskDrawable = maskFactory.getMaskById(typeId, context);

        // alpha is 0..1, so 0.5 puts 127 in the top byte in place of color's own alpha.
        int alphaPerc = (int) (alpha * 255f);
        int colorWithAlpha = (alphaPerc << 24) | (color & 0x00FFFFFF);

        maskDrawable.setColor(colorWithAlpha);

        // Width and height are truncated to whole pixels.
        Bitmap resultBitmap = Bitmap.createBitmap((int) cropRect.width(), (int) cropRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);

        if (maskDrawable != null) {
            ImageViewMask.setMaskBounds(padding, resultBitmap.getWidth(), resultBitmap.getHeight(), maskDrawable);
            maskDrawable.draw(canvas);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // DST_ATOP treats the already drawn mask as destination: output alpha follows the source,
        // the mask color shows where the mask is opaque, and the source shows where it is
        // transparent, so the mask has to be drawn before this.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        // Negative offsets shift the source so the crop's top-left corner lands at the result's
        // origin.
        canvas.drawBitmap(src, -cropRect.left, -cropRect.top, paint);

        return resultBitmap;
    }

    @Override
    public int getProgressWeight() {
        return 1;
    }
}
