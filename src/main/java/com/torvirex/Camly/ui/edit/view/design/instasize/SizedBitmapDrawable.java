/*
 * A BitmapDrawable that scales its bitmap to cover its whole bounds, keeping the aspect ratio and
 * cropping the overflow evenly on both sides. It also carries a blur power and a source URI.
 * `ImageViewTouchScaledSquare.getAction` reads them to record a blur background.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class SizedBitmapDrawable extends BitmapDrawable {
    private final double power;
    private final String uri;

    public SizedBitmapDrawable(Resources res, Bitmap bitmap, double power, String uri) {
        super(res, bitmap);
        this.power = power;
        this.uri = uri;
    }

    @Override
    public void draw(Canvas canvas) {
        // These guards return before any drawing when the bounds or bitmap have zero size, which
        // would otherwise cause a division by zero in coumpureExternalRect.
        if (getBounds() == null)
            return;

        if (getBounds().width() == 0)
            return;

        if (getBounds().height() == 0)
            return;

        if (getBitmap() == null)
            return;

        if (getBitmap().getWidth() == 0)
            return;

        if (getBitmap().getHeight() == 0)
            return;

        RectF drawRectD = new RectF(getBounds());
        RectF originalRect = new RectF(
                0, 0,
                getBitmap().getWidth(),
                getBitmap().getHeight());

        RectF location = coumpureExternalRect(
                drawRectD, originalRect);
        // The result is computed at the origin, so it is moved to where the bounds start.
        location.offset(drawRectD.left, drawRectD.top);
        Rect orignalSize = new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight());

        canvas.drawBitmap(getBitmap(), orignalSize, location, getPaint());
    }

    /**
     * Scales by the larger of the two ratios, so the source covers prew, then centers it. For prew
     * 900x900 and source 1200x800: size = max(0.75, 1.125) = 1.125, giving 1350x900. offsetX =
     * -(900-1350)/2 = 225, so left is -225 and right is 1125, with top at 0.
     */
    public static RectF coumpureExternalRect(RectF prew, RectF source) {
        RectF result = new RectF(source);

        //  Increase the dimensions until it fills the screen
        float size = Math.max(prew.width() / result.width(), prew.height() / result.height());
        result.set(0, 0, result.width() * size, result.height() * size);

        //  Center the region on the screen
        float offsetX = -(prew.width() - result.width()) / 2;
        float offsetY = -(prew.height() - result.height()) / 2;

        result.set(result.left - offsetX,
                result.top - offsetY,
                result.right - offsetX,
                result.bottom - offsetY);
        return result;
    }

    public double getPower() {
        return power;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Does nothing when the bitmap is missing or already recycled.
     */
    public void recycle() {
        if (getBitmap() == null)
            return;

        if (getBitmap().isRecycled())
            return;

        getBitmap().recycle();
    }
}
