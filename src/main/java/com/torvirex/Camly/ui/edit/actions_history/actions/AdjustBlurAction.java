/*
 * Blurs the image with Blur.blurUnSafePercent, then restores the unblurred bitmap wherever the
 * mask is opaque. The mask comes from the file at maskUrl and is reloaded when its bitmap is
 * missing or recycled. apply throws IllegalArgumentException if no mask URL was ever set.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;

import java.io.IOException;

public class AdjustBlurAction extends BaseAction {
    private transient Context context;

    /**
     * Radius kept by the no-arg constructor; passed unchanged to Blur.blurUnSafePercent.
     */
    private double blurRadius = 0.0175f;
    private String maskUrl;

    public AdjustBlurAction(){ }

    @Override
    public int getProgressWeight() {
        // Fixed weight that, unlike AdjustAction, does not depend on any filter.
        return 5;
    }

    public AdjustBlurAction(double blurRadius, Context context) {
        this.blurRadius = blurRadius;
        this.context = context;
    }

    private transient Bitmap mask;

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
        if (TextUtils.isEmpty(maskUrl))
            throw new IllegalArgumentException("maskUrl is empty");

        Bitmap bitmapOut = Blur.blurUnSafePercent(bitmap, blurRadius);

        if (mask == null || mask.isRecycled()) {
            maskUrl = maskUrl.replaceAll("file://", "");
            mask = BitmapUtils.loadImageMaxSize(maskUrl);
        }

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setShader(null);
        paint.setXfermode(null);
        paint.setAlpha(0xff);
        // DST_OUT erases the blurred result in proportion to the mask's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        Rect rectMask1 = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        Rect rectMask2 = new Rect(0, 0, bitmapOut.getWidth(), bitmapOut.getHeight());
        Canvas canvasMask = new Canvas(bitmapOut);
        canvasMask.drawBitmap(mask, rectMask1, rectMask2, paint);

        Rect rectBmOut1 = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect rectBmOut2 = new Rect(0, 0, bitmapOut.getWidth(), bitmapOut.getHeight());
        // The original bitmap drawn underneath with DST_OVER shows through the erased areas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvasMask.drawBitmap(bitmap, rectBmOut1, rectBmOut2, paint);

        // The input is recycled here, so callers must not use the passed bitmap after apply; the
        // mask is read from file again next time.
        bitmap.recycle();
        mask.recycle();

        return bitmapOut;
    }

    public double getBlurRadius() {
        return blurRadius;
    }

    @Override
    public void removeFiles() {
        super.removeFiles();
        Utils.removeFileFromUndo(maskUrl);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMask(Bitmap mask) throws IOException {
        if (mask == null || mask.isRecycled())
            return;

        this.mask = mask;

        // Saving needs context, which only the two-argument constructor or setContext provides.
        maskUrl = Utils.saveBitmapForUndo(mask, context);
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }
}
