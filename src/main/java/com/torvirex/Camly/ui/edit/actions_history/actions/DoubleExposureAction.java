/*
 * Combines a background image with a list of sticker items into one history step that replaces the
 * source bitmap. The constructor stores the background through Utils.saveBitmapForUndo, so the
 * returned string can reload it with ImageLoader when the transient bitmap is gone. applyWithOOM
 * sizes an output canvas from targetRectMapped and draws the background. It then draws the
 * stickers onto a copy of the background and paints that copy over the output. setContext restores
 * the transient context that StickerItemDrawer receives.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.List;

public class DoubleExposureAction extends BaseAction {

    /**
     * Transient fields are not serialized, so after a restore bgBitmap is null and is reloaded
     * from bgBitmapMask on first apply.
     */
    private transient Bitmap bgBitmap = null;
    private String bgBitmapMask = null;
    private transient Context context;
    private RectF targetRectMapped = null;
    private PointF origBgSize = null;
    private List<StickersAction.StickerItem> items = new ArrayList<>();

    public DoubleExposureAction() {
        super();
    }

    public DoubleExposureAction(Context context, List<StickersAction.StickerItem> items, RectF targetRectMapped, Bitmap bgBitmap, PointF origBgSize) {
        super();
        this.context = context;
        this.items = items;
        this.targetRectMapped = targetRectMapped;
        this.origBgSize = origBgSize;
        this.bgBitmap = bgBitmap;
        if (bgBitmap != null) {
            try {
                // If saving throws, bgBitmapMask stays null, and a restored instance then has no
                // background to reload.
                this.bgBitmapMask = Utils.saveBitmapForUndo(bgBitmap, context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public PointF[] applyTransform(PointF[] rect) {
        // The incoming points are ignored and a fresh rect from UtilsRect.createStartRect10 is
        // always returned.
        return UtilsRect.createStartRect10();
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap srcBitmap) throws OutOfMemoryError {
        // output keeps the target rect's aspect, sized to the source's larger side

        Bitmap bitmap = srcBitmap;
        if (targetRectMapped != null) {
            int origMax = Math.max(bitmap.getWidth(), bitmap.getHeight());
            float newMax = Math.max(targetRectMapped.width(), targetRectMapped.height());

            // Example: a 1000x800 source gives origMax 1000, and a 300x600 target gives newMax
            // 600, so the new rect is 500x1000.
            RectF newRect = new RectF(0, 0, targetRectMapped.width() * 1f / newMax * origMax, targetRectMapped.height() * 1f / newMax * origMax);

            // The new bitmap starts blank, and srcBitmap's pixels are not copied into it. Without
            // a target rect, drawing goes straight onto srcBitmap, which Canvas requires to be
            // mutable.
            bitmap = Bitmap.createBitmap((int) newRect.width(), (int) newRect.height(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);


        if (targetRectMapped != null) {
            Matrix matrix = new Matrix();
            RectF srcRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Maps target-rect coordinates onto output pixels, so the part of the background lying
            // inside targetRectMapped fills the whole output.
            matrix.setRectToRect(targetRectMapped, srcRect, Matrix.ScaleToFit.FILL);

            canvas.concat(matrix);
        }

        if (bgBitmap == null && bgBitmapMask != null) {
            // Reloading needs origBgSize to be non-null; it sets the decode size.
            bgBitmap = ImageLoader.getInstance().loadImageSync(bgBitmapMask, new ImageSize((int) origBgSize.x, (int) origBgSize.y));
        }

        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            canvas.drawBitmap(bgBitmap, 0, 0, paint);
        }

        // With no usable background, the output is returned without any stickers.
        if (bgBitmap == null || bgBitmap.isRecycled()) {
            return bitmap;
        }

        // draw the stickers; the first one is drawn without its blend mode
        Bitmap resultBm = bgBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas resultCanvas = new Canvas(resultBm);

        StickerItemDrawer stickerItemDrawer = new StickerItemDrawer(context);
        StickersAction.StickerItem mainChildItem = null;
        if (items.size() > 0) {
            mainChildItem = items.get(0);
        }
        for (StickersAction.StickerItem item : items) {
            // The first item's blend mode is cleared only for its own draw and then put back, so
            // the stored item keeps its mode for later applies.
            if (item == mainChildItem) {
                String xferMode = mainChildItem.getXfermodeString();
                mainChildItem.setXfermodeString(null);
                stickerItemDrawer.draw(resultCanvas, resultBm, item);
                mainChildItem.setXfermodeString(xferMode);
            } else {
                stickerItemDrawer.draw(resultCanvas, resultBm, item);
            }
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        canvas.drawBitmap(resultBm, 0, 0, paint);
        // The copy is recycled once it has been painted onto the output.
        resultBm.recycle();

        return bitmap;
    }


    @Override
    public int getProgressWeight() {
        return 1;
    }


    public void setContext(Context context) {
        this.context = context;
    }
}
