package com.torvirex.Camly.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.ImageMyDecodeUtils2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {
    public final static Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private Context context;

    public BitmapDecoder(Context context) {
        this.context = context;
    }

    /**
     * Decodes the source area at (offsetX, offsetY), sized like bitmap, and draws it scaled into
     * dstBitmap. Each side that did not have to be pushed back inside the image is trimmed by padding in
     * both the source and the target rectangle.
     */
    private void drawPart(Bitmap dstBitmap, Bitmap bitmap, BitmapRegionDecoder regionDecoder, int offsetX, int offsetY, int padding) {
        int w = regionDecoder.getWidth();
        int h = regionDecoder.getHeight();
        int regionWidth = bitmap.getWidth();
        int regionHeight = bitmap.getHeight();
        int dstWidth = dstBitmap.getWidth();
        int dstHeight = dstBitmap.getHeight();

        Rect rect = new Rect(offsetX, offsetY, offsetX + regionWidth, offsetY + regionHeight);

        boolean leftOverPadding = false, topOverPadding = false;
        boolean rightOverPadding = false, bottomOverPadding = false;

        // Shift the region back inside the source image bounds
        if (rect.left <= 0) {
            int dx = -rect.left;
            rect.left += dx;
            rect.right += dx;
            leftOverPadding = true;
        }
        if (rect.top <= 0) {
            int dy = -rect.top;
            rect.top += dy;
            rect.bottom += dy;
            topOverPadding = true;
        }
        if (rect.right >= w) {
            int dx = rect.right - w;
            rect.left -= dx;
            rect.right -= dx;
            rightOverPadding = true;
        }
        if (rect.bottom >= h) {
            int dy = rect.bottom - h;
            rect.top -= dy;
            rect.bottom -= dy;
            bottomOverPadding = true;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();

        // From API 11 the tile bitmap is offered to decodeRegion for reuse. On older versions it
        // is freed before a new one is decoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inBitmap = bitmap;
        } else {
            bitmap.recycle();
        }

        options.inPreferredConfig = BITMAP_CONFIG;

        try {
            bitmap = regionDecoder.decodeRegion(rect, options);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        Canvas canvas = new Canvas(dstBitmap);

        // regionSrc is the tile in its own coordinates and rect is the same area in source
        // coordinates, so trimming both by the same padding keeps them aligned.
        Rect regionSrc = new Rect(0, 0, regionWidth, regionHeight);

        regionSrc.top += topOverPadding ? 0 : padding;
        regionSrc.left += leftOverPadding ? 0 : padding;
        regionSrc.right -= rightOverPadding ? 0 : padding;
        regionSrc.bottom -= bottomOverPadding ? 0 : padding;

        rect.top += topOverPadding ? 0 : padding;
        rect.left += leftOverPadding ? 0 : padding;
        rect.right -= rightOverPadding ? 0 : padding;
        rect.bottom -= bottomOverPadding ? 0 : padding;

        // Maps source pixels to destination pixels. For example, a 4000 wide source drawn into a
        // 1000 wide result gives 0.25, so source x 800 lands at 200.
        float mScaleWidth = dstWidth * 1f / w;
        float mScaleHeight = dstHeight * 1f / h;
        RectF rectDst = new RectF(
                rect.left * mScaleWidth,
                rect.top * mScaleHeight,
                rect.right * mScaleWidth,
                rect.bottom * mScaleHeight);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawBitmap(bitmap, regionSrc, rectDst, paint);
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) return;
        if (bitmap.isRecycled()) return;
        bitmap.recycle();
    }

    /**
     * Decodes the whole image of the region decoder tile by tile and draws it
     * scaled into a bitmap of the given size.
     *
     * @param regionDecoder source of the image
     * @param width         width of the result bitmap
     * @param height        height of the result bitmap
     * @param scale         size of a decoded tile relative to the result size
     * @return the result bitmap
     * @throws IOException
     * @throws OutOfMemoryError
     */
    public Bitmap decode(BitmapRegionDecoder regionDecoder, int width, int height, float scale) throws IOException, OutOfMemoryError {
        Bitmap result = null;
        Bitmap tile = null;

        try {
            // result is returned at width x height. tile is only the tile buffer, scale times that
            // size, and drawPart draws into result.
            result = Bitmap.createBitmap(width, height, BITMAP_CONFIG);
            tile = Bitmap.createBitmap(Math.round(width * scale), Math.round(height * scale), BITMAP_CONFIG);

            int regionWidth = regionDecoder.getWidth();
            int regionHeight = regionDecoder.getHeight();

            // For a 4000x3000 source and width 1000 this is max(4, 3) * 2 = 8, capped at a quarter
            // of the tile's shorter side.
            int padding = Math.min(Math.max(regionWidth / width, regionHeight / width) * 2, Math.min(tile.getWidth(), tile.getHeight()) / 4);

            // Tiles step by their size minus both paddings, so neighbours overlap by 2 * padding.
            // A 500 wide tile with padding 8 steps 484, and 4000 / 484 rounds up to 9 columns.
            int columns = (int) Math.ceil((regionWidth * 1f) / (tile.getWidth() - 2 * padding));
            int rows = (int) Math.ceil((regionHeight * 1f) / (tile.getHeight() - 2 * padding));

            for (int c = 0; c <= columns; c++) {
                for (int r = 0; r <= rows; r++) {
                    drawPart(result, tile, regionDecoder, c * (tile.getWidth() - 2 * padding), r * (tile.getHeight() - 2 * padding), padding);

                }
            }
            // Only the result is returned, so the tile buffer is freed here.
            recycleBitmap(tile);
        } catch (OutOfMemoryError e) {
            recycleBitmap(result);
            recycleBitmap(tile);
            throw e;
        }
        return result;
    }


    /**
     * Reads only the image bounds, with no pixels. Reading advances the stream, so decoding the
     * pixels needs another stream.
     */
    public Rect getBitmapSize(InputStream inputStream) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ImageMyDecodeUtils2.update(options);

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        // In bounds-only mode decodeStream returns null, which recycleBitmap accepts.
        recycleBitmap(bitmap);

        Rect result = new Rect(0, 0, options.outWidth, options.outHeight);
        return result;
    }

    /**
     * Returns the image at full resolution, or null if it does not fit in memory or cannot be
     * decoded.
     */
    public Bitmap tryLoadFullBitmap(InputStream inputStream) throws FileNotFoundException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inPreferredConfig = BITMAP_CONFIG;

            ImageMyDecodeUtils2.update(options);

            Bitmap src = BitmapFactory.decodeStream(inputStream, null, options);
            return src;
        } catch (OutOfMemoryError e) {
        }

        return null;
    }

}
