/*
 * Keeps a radial blur mask drawable, positioned in bitmap coordinates by maskMatrix, and lets
 * scroll, scale and rotation gestures reshape it. Each gesture post-concatenates onto maskMatrix
 * and then calls normolizeCenter, which pulls the mask's center back inside the bitmap. onDraw_
 * composites the mask onto a canvas: DST_OUT rectangles erase everything outside the mask bounds,
 * then the mask, drawn with DST_IN, scales what remains by its own alpha. onDrawArea draws the
 * on-screen outline through the caller's view matrix. onInit must run first, because the mask and
 * paints stay null until then.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.R;

public class GaussianBlurPresenter {
    protected BitmapDrawable mask;
    protected RectF areaRect = new RectF();
    /**
     * Maps mask bounds to the mask's current place in bitmap space. Gestures only ever
     * post-concatenate onto it.
     */
    protected Matrix maskMatrix = new Matrix();

    /**
     * A half-transparent black, used for the wider stroke under the white outline.
     */
    protected int colorShadow = Color.parseColor("#80000000");
    protected int colorArea = Color.parseColor("#ffffffff");

    protected Paint paintArea;
    private Paint paintShadows;

    /**
     * Maps the bounds and translates along each axis whose center falls outside 0..width or
     * 0..height. For example, a center x of -30 gets a +30 shift, and x = 530 on a 500-wide bitmap
     * gets -30.
     */
    public void normolizeCenter(Bitmap currentBitmap) {
        RectF maskRect = new RectF(mask.getBounds());

        maskMatrix.mapRect(maskRect);

        if (maskRect.centerX() < 0) {
            maskMatrix.postTranslate(-maskRect.centerX(), 0);
        }

        if (maskRect.centerX() > currentBitmap.getWidth()) {
            maskMatrix.postTranslate(currentBitmap.getWidth() - maskRect.centerX(), 0);
        }

        if (maskRect.centerY() < 0) {
            maskMatrix.postTranslate(0, -maskRect.centerY());
        }

        if (maskRect.centerY() > currentBitmap.getHeight()) {
            maskMatrix.postTranslate(0, currentBitmap.getHeight() - maskRect.centerY());
        }
    }

    public void onDrawArea(Canvas canvas, Matrix canvasMatrix, int alpha) {
        Rect bounds = mask.getBounds();
        // Half the unmapped width is the circle radius. It is then scaled by both matrices through
        // mapRadius.
        float radius = bounds.width() / 2;

        areaRect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);

        maskMatrix.mapRect(areaRect);
        canvasMatrix.mapRect(areaRect);

        radius = maskMatrix.mapRadius(radius);
        radius = canvasMatrix.mapRadius(radius);

        // There are two passes: a 5 px dark stroke at half alpha, then a 3 px white stroke at full
        // alpha on top. The white ring thus gets a dark edge. With an alpha of 200, the shadow is
        // drawn at 100.
        paintArea.setStrokeWidth(5);
        paintArea.setColor(colorShadow);
        paintArea.setAlpha(alpha / 2);
        canvas.drawCircle(areaRect.centerX(), areaRect.centerY(), radius, paintArea);

        paintArea.setStrokeWidth(3);
        paintArea.setColor(colorArea);
        paintArea.setAlpha(alpha);
        canvas.drawCircle(areaRect.centerX(), areaRect.centerY(), radius, paintArea);
    }

    public void onDraw_(Canvas canvas) {
        // After concat, the rectangles below are in mask coordinates. The concat stays on the
        // canvas after return.
        canvas.concat(maskMatrix);

        Rect bound = mask.getBounds();
        // Treated as an unbounded extent. The four overlapping rectangles cover everything left,
        // right, above and below the mask bounds.
        int size = 100000;

        canvas.drawRect(new Rect(-size, -size, bound.left, size), paintShadows);
        canvas.drawRect(new Rect(bound.right, -size, size, size), paintShadows);
        canvas.drawRect(new Rect(-size, -size, size, bound.top), paintShadows);
        canvas.drawRect(new Rect(-size, bound.bottom, size, size), paintShadows);

        // The DST_IN paint keeps destination pixels only where the mask has alpha.
        mask.draw(canvas);
    }

    public void onInit(Context context) {
        mask = (BitmapDrawable) context.getResources().getDrawable(R.drawable.blur_radial_mask);
        // DST_IN multiplies the destination by the mask's alpha instead of painting the mask's
        // colors.
        mask.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        paintArea = new Paint();
        paintArea.setAntiAlias(true);
        paintArea.setColor(0xFFFFFFFF);
        paintArea.setStyle(Paint.Style.STROKE);

        paintShadows = new Paint();
        paintShadows.setAntiAlias(false);
        paintShadows.setColor(0xff000000);
        paintShadows.setStyle(Paint.Style.FILL);
        // Opaque source with DST_OUT clears the destination to transparent wherever these
        // rectangles land.
        paintShadows.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    /**
     * Sets the mask to a centered square whose side is the shorter bitmap side. For 400x300, w =
     * 50 and the bounds become (50, 0, 350, 300). It does nothing before onInit or without a
     * bitmap, and it leaves maskMatrix as is.
     */
    public void onResetMaskSize(Bitmap currentBitmap) {
        if(currentBitmap == null) return;
        if(mask == null) return;

        if(currentBitmap.getWidth() > currentBitmap.getHeight()) {
            int w = (currentBitmap.getWidth() - currentBitmap.getHeight()) / 2;
            mask.setBounds(w, 0, currentBitmap.getWidth() - w, currentBitmap.getHeight());
        } else {
            int h = (currentBitmap.getHeight() - currentBitmap.getWidth()) / 2;
            mask.setBounds(0, h, currentBitmap.getWidth(), currentBitmap.getHeight() - h);
        }
    }

    public void onRotation(double angle, Point currentPoint, Point startPoint, Bitmap currentBitmap) {
        Rect bounds = mask.getBounds();
        // The angle arrives in radians. The rotation pivots on the mask's current mapped center,
        // so the mask turns in place.
        float angleD = (float) Math.toDegrees((angle));
        float[] center = {bounds.centerX(), bounds.centerY()};
        maskMatrix.mapPoints(center);
        maskMatrix.postRotate(angleD, center[0], center[1]);

        normolizeCenter(currentBitmap);
    }

    public void onScale(ScaleGestureDetector detector, Bitmap currentBitmap) {
        float scaleFactor = detector.getScaleFactor();
        Rect bounds = mask.getBounds();

        float[] center = {bounds.centerX(), bounds.centerY()};
        maskMatrix.mapPoints(center);
        float currentX = center[0];
        float currentY = center[1];

        maskMatrix.postScale(scaleFactor, scaleFactor, currentX, currentY);

        // Limits: minR is half the shorter side and maxD is half the diagonal. For 400x300, minR =
        // 150 and maxD = 250, so the mapped radius must stay within 18.75..250, and a scale that
        // leaves that range is undone.
        double maxD = Math.sqrt(((currentBitmap.getWidth()/2) * (currentBitmap.getWidth()/2)) + ((currentBitmap.getHeight()/2) * (currentBitmap.getHeight()/2)));
        float minR = Math.min(currentBitmap.getWidth()/2, currentBitmap.getHeight()/2);
        float curR = maskMatrix.mapRadius(minR);

        if(curR > maxD ||  curR < minR/8) {
            maskMatrix.postScale(1f/scaleFactor, 1f/scaleFactor, currentX, currentY);
        }

        normolizeCenter(currentBitmap);
    }

    /**
     * distanceX and distanceY are previous minus current positions, so they are negated to get the
     * finger's motion. The inverse of the view matrix turns screen deltas into bitmap deltas, and
     * mapVectors ignores translation. With mt scaling by 2, a 10 px drag moves the mask 5 bitmap
     * pixels.
     */
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, Bitmap currentBitmap, Matrix mt) {
        Matrix mat = new Matrix(mt);
        Matrix invertMatrix = new Matrix();
        mat.invert(invertMatrix);

        float[] m = {0, 0};
        m[0] = -distanceX;
        m[1] = -distanceY;

        invertMatrix.mapVectors(m);

        maskMatrix.postTranslate(m[0], m[1]);
        normolizeCenter(currentBitmap);
    }
}
