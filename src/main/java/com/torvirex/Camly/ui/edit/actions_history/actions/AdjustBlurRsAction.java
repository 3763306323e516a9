/*
 * Combines the incoming bitmap with a blurred image saved earlier: the source survives where the
 * mask is opaque and the stored blur fills the rest. setBlur and setMask write both images to
 * files. apply reloads them from blurUrl and maskUrl when their bitmaps are missing or recycled.
 * Unlike the other adjust actions, it draws into the passed bitmap and returns that same object.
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

import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;

import java.io.IOException;

public class AdjustBlurRsAction extends BaseAction {
    private transient Context context;

    private double blurPercent;
    private String maskUrl;
    private String blurUrl;

    public AdjustBlurRsAction(){ }

    public AdjustBlurRsAction(Context context) {
        this.context = context;
    }

    private transient Bitmap blur;
    private transient Bitmap mask;

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmapOut) throws OutOfMemoryError {
        // src bitmap is bitmapOut

        if (TextUtils.isEmpty(maskUrl))
            throw new IllegalArgumentException("maskUrl is empty");

        if (blur == null || blur.isRecycled()) {
            blurUrl = blurUrl.replaceAll("file://", "");
            blur = BitmapUtils.loadImageMaxSize(blurUrl);
        }

        if (mask == null || mask.isRecycled()) {
            maskUrl = maskUrl.replaceAll("file://", "");
            mask = BitmapUtils.loadImageMaxSize(maskUrl);
        }

        // A failed load from either path is reported as OutOfMemoryError naming that path.
        if (mask == null || mask.isRecycled()) {
            throw new OutOfMemoryError("Can't load bitmap. Path : " + maskUrl);
        }

        if (blur == null || blur.isRecycled()) {
            throw new OutOfMemoryError("Can't load bitmap. Path : " + blurUrl);
        }

        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setShader(null);
        paint.setXfermode(null);
        paint.setAlpha(0xff);
        // DST_IN keeps the source only in proportion to the mask's alpha, with the mask stretched
        // to the source's size.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Rect rectMask1 = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        Rect rectMask2 = new Rect(0, 0, bitmapOut.getWidth(), bitmapOut.getHeight());
        // Drawing directly on the input requires it to be mutable, since Canvas rejects immutable
        // bitmaps.
        Canvas canvasMask = new Canvas(bitmapOut);
        canvasMask.drawBitmap(mask, rectMask1, rectMask2, paint);

        Rect rectBmOut1 = new Rect(0, 0, blur.getWidth(), blur.getHeight());
        Rect rectBmOut2 = new Rect(0, 0, bitmapOut.getWidth(), bitmapOut.getHeight());
        // DST_OVER places the stored blur under the masked source, so the blur shows where the
        // mask is transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvasMask.drawBitmap(blur, rectBmOut1, rectBmOut2, paint);

        // Both helper images are recycled after every apply, so the next call reads them from file
        // again; the input is not recycled because it is the result.
        blur.recycle();
        mask.recycle();

        return bitmapOut;
    }

    public double getBlurPercent() {
        return blurPercent;
    }

    public String getBlurUrl() {
        return blurUrl;
    }

    @Override
    public int getProgressWeight() {
        return 5;
    }

    @Override
    public void removeFiles() {
        super.removeFiles();
        Utils.removeFileFromUndo(maskUrl);
        Utils.removeFileFromUndo(blurUrl);
    }

    public void setBlur(Bitmap blur) throws IOException {
        if (blur == null || blur.isRecycled())
            return;

        this.blur = blur;
        // Context must already be set, since saving uses it; the returned path is the one
        // removeFiles later deletes.
        blurUrl = Utils.saveBitmapForUndo(blur, context);
    }

    public void setBlurPercent(double blurPercent) {
        this.blurPercent = blurPercent;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setMask(Bitmap mask) throws IOException {
        if (mask == null || mask.isRecycled())
            return;

        this.mask = mask;

        maskUrl = Utils.saveBitmapForUndo(mask, context);
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }
}
