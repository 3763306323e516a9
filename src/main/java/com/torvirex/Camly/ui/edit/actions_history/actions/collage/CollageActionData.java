/*
 * Renders a saved collage layout into one square bitmap. createCollage first saves the current
 * image for undo and gives that uri to the unchanged main cells. It then draws every cell onto a
 * canvas filled with the background color: cells holding the main uri draw the passed bitmap
 * directly, while other cells are loaded synchronously by uri and recycled after drawing. Each
 * cell is inset by the padding, and its corners are rounded by painting the background color
 * outside a rounded rectangle; padding and corners are factors scaled by the canvas size.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.ui.edit.view.collage.ViewRect;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollageActionData {

    /**
     * Transient, so serialization of this object skips it; loaded cell images are cached on disk
     * but not in memory.
     */
    private transient DisplayImageOptions options = new DisplayImageOptions.Builder()
    .cacheInMemory(false)
    .cacheOnDisk(true)
    .extraForDownloader("initialLoadCollage")
    .build();

    private double corners = 0;
    private double padding = 0.5;
    private int bgColor;
    private List<CollageViewData> views = new ArrayList<>();

    /**
     * Saves bmp for undo and, if the save succeeds, assigns that uri to every main cell the user
     * has not changed. Changed cells keep their own uri.
     */
    private String setMainUri(Bitmap bmp, Context context) throws IOException {
        String uri = Utils.saveBitmapForUndo(bmp, context);
        if (TextUtils.isEmpty(uri))
            return uri;

        for (CollageViewData view : views) {
            ViewRect vr = view.getViewRect();
            if(vr.isMain() && !view.isChanged()){
                view.setUri(uri);
            }
        }

        return uri;
    }

    public Bitmap createCollage(Bitmap bmp, Context context) throws IOException {
        String mainUri = setMainUri(bmp, context);

        // An empty uri means the undo save failed, so nothing is drawn and the main cells keep
        // their previous uris.
        if (TextUtils.isEmpty(mainUri))
            throw new IOException("No space left on device");

        // The output square's side is the larger dimension of bmp. Example: 900x600 with the
        // default padding 0.5 gives min 900 and padding 0.5*900*30/450 = 30 px, and corners 0
        // gives rounding 0.
        int min = Math.max(bmp.getWidth(), bmp.getHeight());
        float padding = (float) ((getPadding() * min * 30) / 450);
        float rounding = (float) (getCorners() * min / 12);

        Bitmap srcCrop = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);

        if (srcCrop == null)
            throw new OutOfMemoryError();

        Canvas cropCanvas = new Canvas(srcCrop);

        // Shrinks the whole drawing about its centre by half a padding, so outer cells also get a
        // gap from the edge; for min 900 and padding 30 the scale is 885/900.
        float scale = (min - padding / 2) * 1.f / (min + 0.f);
        cropCanvas.scale(scale, scale, +min * 0.5f, +min * 0.5f);

        Paint paint = new Paint();
        paint.setColor(bgColor);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // drawColor ignores the scale and fills the whole canvas, so any area outside every cell
        // stays bgColor.
        cropCanvas.drawColor(bgColor);

        for (CollageViewData view : views) {
            String uri = view.getUri();
            Bitmap currentBitmap = null;

            // Cells carrying the main uri reuse bmp instead of reloading the file that was just
            // saved.
            if (!mainUri.equalsIgnoreCase(uri)) {
                currentBitmap = ImageLoader.getInstance().loadImageSync(uri, options);
            }else{
                currentBitmap = bmp;
            }

            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                ViewRect vr = view.getViewRect();

                // The cell rect is in 0..1 units. It is scaled to pixels, then inset by half the
                // padding on each side, so a cell (0,0,0.5,1) with min 900 and padding 30 becomes
                // (15,15,435,885).
                RectF srcRect = new RectF(vr.getRect());
                srcRect.left *= min;
                srcRect.bottom *= min;
                srcRect.top *= min;
                srcRect.right *= min;
                srcRect.left += padding/2;
                srcRect.top += padding/2;
                srcRect.bottom -= padding/2;
                srcRect.right -= padding/2;

                // drawRect01 places the image as fractions of the cell, which are turned into
                // pixels relative to the cell's top-left corner.
                RectF drawRect = new RectF(view.getDrawRect01());

                drawRect.left *= srcRect.width();
                drawRect.right *= srcRect.width();
                drawRect.top *= srcRect.height();
                drawRect.bottom *= srcRect.height();

                // With inverse fill, the path covers everything outside the rounded rect; drawn
                // with the background paint inside the cell clip, it masks the cell's corners.
                Path p = new Path();
                p.setFillType(Path.FillType.INVERSE_EVEN_ODD);
                p.addRoundRect(new RectF(srcRect), rounding, rounding, Path.Direction.CCW);

                cropCanvas.save();
                cropCanvas.clipRect(srcRect);
                // drawRect is relative to the cell, so the origin moves to the cell for the bitmap
                // and moves back before the path, which is in canvas coordinates.
                cropCanvas.translate(srcRect.left, srcRect.top);
                cropCanvas.drawBitmap(currentBitmap, new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight()),
                        drawRect, paint);
                cropCanvas.translate(-srcRect.left, -srcRect.top);
                cropCanvas.drawPath(p, paint);
                cropCanvas.restore();

                // bmp belongs to the caller and is left intact; only images loaded here are
                // recycled.
                if (currentBitmap != bmp) {
                    currentBitmap.recycle();
                }
            }else{
                // A missing or recycled image leaves the cell showing the background, and it is
                // logged only when the flag allows.
                if(HandledException.isLogImageNotOpenException()) {
                    HandledException.logHandledThrow("Collage image not found url=" + uri,new FileNotFoundException("Collage image not found url=" + uri));
                }
            }
        }

        return srcCrop;
    }

    public int getBgColor() {
        return bgColor;
    }

    public double getCorners() {
        return corners;
    }

    public double getPadding() {
        return padding;
    }

    public List<CollageViewData> getViews() {
        return views;
    }

    /**
     * Deletes the undo file of each cell; a null list is ignored.
     */
    public void removeFiles() {
        if(views != null) {
            for (CollageViewData view:views) {
                view.removeFiles();
            }
        }
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public void setCorners(double corners) {
        this.corners = corners;
    }

    public void setPadding(double padding) {
        this.padding = padding;
    }

    public void setViews(List<CollageViewData> views) {
        this.views = views;
    }


}
