/*
 * Renders a border: a background image with sticker items drawn over it, either onto the incoming
 * bitmap or onto a fresh one shaped like targetRectMapped. The background bitmap is held only in
 * memory, so the constructor also saves it as an undo file and keeps that path in bgBitmapMask.
 * When bgBitmap is null, applyWithOOM reloads it from there at origBgSize. setContext must supply
 * a context before applying, since the sticker drawer is built with it.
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

public class BorderAction extends BaseAction{
    transient private Bitmap bgBitmap = null;
    transient private Context context;
    /**
     * Path returned by Utils.saveBitmapForUndo; null when there was no background or the save
     * failed.
     */
    private String bgBitmapMask = null;
    private RectF targetRectMapped = null;
    private PointF origBgSize = null;

    private List<StickersAction.StickerItem> items = new ArrayList<>();

    public BorderAction() {
    }

    public BorderAction(Context context, List<StickersAction.StickerItem> items, RectF targetRectMapped, Bitmap bgBitmap, PointF origBgSize) {
        this.context = context;
        this.items = items;
        this.targetRectMapped = targetRectMapped;
        this.origBgSize = origBgSize;

        this.bgBitmap = bgBitmap;
        // A failed save is only printed; bgBitmapMask then stays null, and the background cannot
        // be reloaded once bgBitmap is lost.
        if (bgBitmap != null)
            try {
                bgBitmapMask = Utils.saveBitmapForUndo(bgBitmap, context);
            } catch (Throwable e) {
                e.printStackTrace();
            }
    }

    @Override
    public PointF[] applyTransform(PointF[] rect) {
        // The output replaces the whole image, so the transform restarts from
        // UtilsRect.createStartRect10.
        return UtilsRect.createStartRect10();
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap res) throws OutOfMemoryError {

        if (targetRectMapped != null) {
            // The new bitmap keeps the longer edge of res and takes the aspect ratio of
            // targetRectMapped. For res 2000x1500 and a 300x600 rect, edge 2000 and max 600 give
            // 1000x2000; the pixels of res are not drawn onto it.
            float edgeSize = Math.max(res.getWidth(), res.getHeight());
            float maxSize = Math.max(targetRectMapped.width(),  targetRectMapped.height());
            RectF newRect = new RectF(0, 0, 1.0f * targetRectMapped.width()/maxSize * edgeSize,  1.0f * targetRectMapped.height()/maxSize * edgeSize);
            res = Bitmap.createBitmap((int)newRect.width(), (int)newRect.height(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(res);

        if (targetRectMapped != null){
            Matrix matrix = new Matrix();
            RectF bitmapRect = new RectF(0, 0, res.getWidth(), res.getHeight());
            // FILL maps targetRectMapped onto the whole bitmap, so everything drawn next uses the
            // rect's coordinates.
            matrix.setRectToRect(targetRectMapped, bitmapRect, Matrix.ScaleToFit.FILL);
            canvas.concat(matrix);
        }

        if (bgBitmap == null && bgBitmapMask != null){
            // origBgSize must be non-null here; it is the decode target size.
            bgBitmap = ImageLoader.getInstance().loadImageSync(bgBitmapMask, new ImageSize((int)origBgSize.x, (int)origBgSize.y));
        }
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setFilterBitmap(true);
            p.setDither(true);
            // The reloaded background can be smaller than origBgSize (the loader samples by powers of two): it is
            // drawn, and the items placed on it, at origBgSize.
            canvas.scale(origBgSize.x / bgBitmap.getWidth(), origBgSize.y / bgBitmap.getHeight());
            canvas.drawBitmap(bgBitmap, 0, 0, p);
        }

        // bgBitmap is passed even when it is null, that is, when there is no background.
        final StickerItemDrawer drawer = new StickerItemDrawer(context);

        for (StickersAction.StickerItem item : items){
            drawer.draw(canvas, bgBitmap, item);
        }

        return res;
    }

    @Override
    public int getProgressWeight() {
        return 1;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
