/*
 * A drawable that shows a still background image with a foreground image spinning over it, one
 * full turn per second. draw centers both images in the bounds using one shared scale from
 * getScale, and rotates the canvas only for the foreground. When its callback is a View, draw
 * posts this object to run after 100 ms. run then invalidates that view, which calls draw again
 * and keeps the animation going. Alpha and color filter calls have no effect.
 */
package com.torvirex.Camly.utils.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

public class WaiterDrawable extends Drawable implements Runnable {

    public WaiterDrawable(Drawable drawable, Drawable drawableBg) {
        this.drawable = drawable;
        this.drawableBg = drawableBg;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void draw(Canvas canvas) {
        // Each image's drawing is in its own try block, so a failure with one image does not stop
        // the other from drawing.
        Rect rect = getBounds();

        try {
            if (drawableBg != null) {
                if (drawableBg instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawableBg).setAntiAlias(true);
                }
            }
            if (drawableBg != null) {
                Rect existRect = innerRect(rect, drawableBg);
                drawableBg.setBounds(existRect);
                drawableBg.draw(canvas);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        final int w = rect.width();
        final int h = rect.height();

        Matrix matrix = new Matrix();

        // The angle comes from wall-clock time. At a time ending in 500 ms the foreground is
        // turned 180 degrees.
        double progress = (double) (System.currentTimeMillis()*1.d % DELAY)/ DELAY;
        double angle = progress * 360.d;

        // The pivot is half the bounds size measured from the canvas origin. This matches the
        // bounds center only when the bounds start at 0,0.
        matrix.postRotate((float) angle, (float) w * 0.5f, (float) h * 0.5f);

        // Restoring to this count undoes the rotation, so later drawing on the same canvas is not
        // rotated.
        int saveCount = canvas.save();
        canvas.concat(matrix);

        try {
            if (drawable != null) {
                if (drawable instanceof BitmapDrawable) {
                    ((BitmapDrawable) drawable).setAntiAlias(true);
                }
            }
            if (drawable != null) {
                Rect existRect = innerRect(rect, drawable);
                drawable.setBounds(existRect);
                drawable.draw(canvas);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

        canvas.restoreToCount(saveCount);

        // Without a View callback nothing is rescheduled, and the image stays still until
        // something else redraws it.
        if (getCallback() instanceof View) {
            new Handler().postDelayed(this, REDRAW_DELAY);
        }
    }

    /**
     * Uses the diagonal of the largest intrinsic size of the two images so the spinning image fits
     * at any angle. For example, a 60x80 image (diagonal 100) in 50x200 bounds gets scale 0.5.
     * Images smaller than the bounds keep scale 1 and are never enlarged.
     */
    private double getScale(Rect rect) {
        double scaleWidth = 1;
        double scaleHeight = 1;

        int w = rect.width();
        int h = rect.height();

        int fullW = drawable.getIntrinsicWidth();
        int fullH = drawable.getIntrinsicHeight();

        if (drawableBg != null) {
            fullW = Math.max(fullW, drawableBg.getIntrinsicWidth());
            fullH = Math.max(fullH, drawableBg.getIntrinsicHeight());
        }

        double fullSq = Math.sqrt(fullW * fullW + fullH * fullH);

        if (fullSq > w) {
            scaleWidth = (double) w / fullSq;
        }

        if (fullSq > h) {
            scaleHeight = (double) h / fullSq;
        }

        double scale = Math.min(scaleWidth, scaleHeight);

        return scale;
    }

    private Drawable drawable;
    private Drawable drawableBg;

    /**
     * Centers the drawable's intrinsic size, times the shared scale, on the bounds center. Because
     * both images use one scale, their size ratio is kept.
     */
    private Rect innerRect(Rect rect, Drawable drawable) {
        final int rectX = rect.centerX();
        final int rectY = rect.centerY();

        final int w = drawable.getIntrinsicWidth();
        final int h = drawable.getIntrinsicHeight();

        double scale = getScale(rect);
        return new Rect(rectX - (int) ((double) w * scale / 2),
                rectY - (int) ((double) h * scale / 2),
                rectX + (int) ((double) w * scale / 2),
                rectY + (int) ((double) h * scale / 2));
    }

    @Override
    public void run() {
        if (getCallback() instanceof View) {
            ((View) getCallback()).invalidate();
        }
    }

    private static final double DELAY = 1000.d;
    private static final int REDRAW_DELAY = 100;
}
