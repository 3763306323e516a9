/*
 * Composites a background texture under a drawing and a multiply texture over it, choosing both
 * bitmaps by an integer texture code from 1 to 4. The int overload looks up the two bitmaps
 * through getPaper and getPaperMyltiply. It then passes them to the bitmap overload, which draws
 * onto the destination in place. Codes outside 1 to 4 make both lookups return null.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.GlobalStorage;

public class PaperUtils {

    /**
     * The code must be 1 to 4, because any other value yields null bitmaps and the drawing
     * overload reads their width and height.
     */
    public static void drawPapers(Bitmap dest, int currentBackgroundTexture, Context context) {
        drawPapers(dest, getPaper(currentBackgroundTexture, context),getPaperMyltiply(currentBackgroundTexture, context));
    }

    public static void drawPapers(Bitmap dest, Bitmap srcPaper, Bitmap srcMyltiply) {

        // dest must be mutable, since a Canvas cannot wrap an immutable bitmap; it is changed in
        // place and nothing is returned.
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // DST_OVER keeps the existing dest pixels on top, so the paper shows only where dest is
        // transparent or translucent and acts as a backdrop. Both sources are stretched to dest's
        // full size whatever their own aspect ratio.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        canvas.drawBitmap(srcPaper, new Rect(0, 0, srcPaper.getWidth(), srcPaper.getHeight()), new Rect(0, 0, dest.getWidth(), dest.getHeight()), paint);

        // Multiply runs second so that the texture darkens both the drawing and the paper beneath
        // it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
        canvas.drawBitmap(srcMyltiply, new Rect(0, 0, srcMyltiply.getWidth(), srcMyltiply.getHeight()), new Rect(0, 0, dest.getWidth(), dest.getHeight()), paint);
    }



    public static Bitmap getPaper(int currentBackgroundTexture, Context context) {
        if (currentBackgroundTexture == 1) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg4_src_paper)).getBitmap();
        }

        if (currentBackgroundTexture == 2) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg2_src_paper)).getBitmap();
        }

        if (currentBackgroundTexture == 3) {
            Object storedColor = GlobalStorage.get("bg_color_1");
            // falls back to opaque black when no color was stored
            int color = storedColor == null ? 0xFF000000 : (Integer) storedColor;
            // A 1x1 bitmap is enough, because drawPapers stretches it over the whole destination
            // and gives a flat fill.
            Bitmap b = Bitmap.createBitmap(new int[]{color}, 1, 1, Bitmap.Config.ARGB_8888);
            return b;
        }

        if (currentBackgroundTexture == 4) {
            // Code 4 loads the same paper drawable as code 1; the two codes differ only in their
            // multiply layer.
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg4_src_paper)).getBitmap();
        }

        return null;
    }


    public static Bitmap getPaperMyltiply(int currentBackgroundTexture, Context context) {
        if (currentBackgroundTexture == 1) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg2_src_multiply)).getBitmap();
        }

        if (currentBackgroundTexture == 2) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg2_src_multiply)).getBitmap();
        }

        if (currentBackgroundTexture == 3) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg3_src_multiply)).getBitmap();
        }

        if (currentBackgroundTexture == 4) {
            return ((BitmapDrawable) context.getResources().getDrawable(R.drawable.style_bg4_src_multiply)).getBitmap();
        }

        return null;
    }

}
