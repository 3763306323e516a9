/*
 * draw maps the item's initRect corners onto its points, scaled to the bitmap, through a
 * polygon-to-polygon matrix. It then draws in initRect coordinates under that matrix, as text, an
 * SVG picture or a raster image by type. Alpha and transfer mode go on one paint before the
 * branch, so every kind inherits them.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.caverock.androidsvg.SVG;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel;

/**
 * Draws a StickersAction.StickerItem onto a canvas: the item's own image rect (initRect) is mapped
 * onto its four points, which are fractions of the given bitmap's size.
 */
public class StickerItemDrawer {
    private final Context context;

    public StickerItemDrawer(Context context) {
        this.context = context;
    }

    public void draw(Canvas canvas, Bitmap bitmap, StickersAction.StickerItem item) {
        // Without four points and an initRect no matrix can be built, so the item is skipped.
        if (item == null || item.getPoints() == null || item.getPoints().length < 4 || item.getInitRect() == null)
            return;
        RectF rect = item.getInitRect();
        // The corner order top-left, top-right, bottom-right, bottom-left must match the order of
        // points, or the sticker comes out mirrored.
        float[] src = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom, rect.left, rect.bottom};
        float[] dst = new float[8];
        for (int i = 0; i < 4; i++) {
            // Fractions scale to pixels: x 0.5 on a 2000 px-wide bitmap lands at 1000.
            dst[i * 2] = item.getPoints()[i].x * bitmap.getWidth();
            dst[i * 2 + 1] = item.getPoints()[i].y * bitmap.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(src, 0, dst, 0, 4);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        if (item.getAlpha() != null)
            paint.setAlpha((int) (255 * item.getAlpha()));
        if (item.getXfermodeString() != null)
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.valueOf(item.getXfermodeString())));

        // Paired with the final restore, so this item's matrix does not carry over to the next
        // item drawn on the canvas.
        canvas.save();
        canvas.concat(matrix);
        StickersAction.StickerItem.Type type = item.getType();
        if (type == StickersAction.StickerItem.Type.text) {
            drawText(canvas, rect, item.getTextModel(), paint);
        } else if (type == StickersAction.StickerItem.Type.svg) {
            Picture picture = loadSvg(item.getName());
            if (picture != null) {
                // the colour's RGB only, as SvgItem draws it (the white packs' 0x00FFFFFF is white)
                if (item.getColor() != -1)
                    paint.setColorFilter(new PorterDuffColorFilter(item.getColor() | 0xFF000000, PorterDuff.Mode.SRC_IN));
                // drawn through the matrix at the size it lands on, as SvgItem draws it on screen
                canvas.saveLayer(rect, paint);
                canvas.drawPicture(picture, rect);
                canvas.restore();
            }
        } else {
            Bitmap image = loadBitmap(item);
            if (image != null) {
                canvas.drawBitmap(image, null, rect, paint);
                image.recycle();
            }
        }
        canvas.restore();
    }

    private Bitmap loadBitmap(StickersAction.StickerItem item) {
        // A pngWithMask item with a mask URL draws the mask; any other item draws its name, given
        // the assets scheme when it lacks one.
        String uri = item.getType() == StickersAction.StickerItem.Type.pngWithMask && item.getMaskUrl() != null
                ? item.getMaskUrl() : withScheme(item.getName());
        if (uri == null)
            return null;
        Bitmap loaded = item.getPngItemSize() != null
                ? ImageLoader.getInstance().loadImageSync(uri, new ImageSize((int) item.getPngItemSize().x, (int) item.getPngItemSize().y))
                : ImageLoader.getInstance().loadImageSync(uri);
        Integer rotation = item.getRotation();
        // Only images loaded from the name are rotated: a mask, a null rotation or a multiple of
        // 360 such as 720 come back as loaded.
        if (loaded == null || rotation == null || rotation % 360 == 0 || uri.equals(item.getMaskUrl()))
            return loaded;
        Matrix rotate = new Matrix();
        rotate.setRotate(rotation);
        Bitmap rotated = Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), rotate, true);
        // createBitmap may return the source itself, which must not be recycled then.
        if (rotated != loaded)
            loaded.recycle();
        return rotated;
    }

    private Picture loadSvg(String name) {
        if (name == null)
            return null;
        try {
            return SVG.getFromAsset(context.getAssets(), name.replace("assets://", "")).renderToPicture();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text fills the rect's height line by line, stretched horizontally by the model's scale.
     */
    private void drawText(Canvas canvas, RectF rect, TextModel model, Paint paint) {
        if (model == null || TextUtils.isEmpty(model.getText()))
            return;
        String[] lines = model.getText().split("\n");
        // The item's alpha is saved because setColor replaces it with the text colour's; the two
        // are then multiplied, so 128 and 255 give 128.
        int alpha = paint.getAlpha();
        paint.setColor(model.getColor());
        paint.setAlpha(paint.getAlpha() * alpha / 255);
        if (!TextUtils.isEmpty(model.getFont()))
            try {
                paint.setTypeface(Typeface.createFromAsset(context.getAssets(), model.getFont()));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        // Scale percent 0.2 gives a text scale of 1.2, stretching glyphs horizontally by 20%.
        paint.setTextScaleX(model.getScalePercent() + 1);
        paint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = rect.height() / lines.length;
        // Each line gets an equal slice of the rect: 100 px with two lines gives 50 px slices and
        // 40 px text.
        paint.setTextSize(lineHeight * 0.8f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < lines.length; i++) {
            // ascent is negative, so (lineHeight - ascent - descent) / 2 centres the glyph box
            // vertically within its slice.
            float baseline = rect.top + lineHeight * i + (lineHeight - metrics.ascent - metrics.descent) / 2;
            if (model.getBorderPercent() > 0) {
                // The stroke copy is drawn before the fill, which covers its inner half; its width
                // is borderPercent times a fifth of the line height.
                Paint border = new Paint(paint);
                border.setStyle(Paint.Style.STROKE);
                border.setStrokeWidth(model.getBorderPercent() * lineHeight * 0.2f);
                border.setColor(model.getBorderColor());
                canvas.drawText(lines[i], rect.centerX(), baseline, border);
            }
            canvas.drawText(lines[i], rect.centerX(), baseline, paint);
        }
    }

    private static String withScheme(String name) {
        if (name == null || name.contains("://"))
            return name;
        return "assets://" + name;
    }
}
