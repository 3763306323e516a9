/*
 * Turns a photo into a painterly image in two phases. initTensor scales the bitmap down, runs it
 * through Applier to get a tensor bitmap whose blue and green channels give a force and whose red
 * channel gives an angle, then records the peak force. sortTensorPoints, called after
 * setMaxTensorPointsCount and setTensorForceMinPercentage, keeps strong enough pixels, caps and
 * orders them, and stores them for getTensorPoints. The static drawBrushes then stamps one
 * colored, rotated brush per point onto a target bitmap and reports progress to a listener.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.RenderScript;
import android.util.Log;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Logger;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiffusionTask {

    private static void log(String s) {
        Logger.e("DiffusionTask", s);
    }

    private final Bitmap bitmapOrig;
    /**
     * Fraction of the larger original side; passed to Applier and used as the margin skipped by
     * countMaxForce.
     */
    private final double tensorRadiusPercentage;
    /**
     * Integer divisor for both tensor sides; with 4, a 2000x1500 image yields a 500x375 tensor.
     */
    private final int tensorScaleDown;

    /**
     * Minimum force relative to maxTensorValue that a pixel needs to become a point; 0.3 keeps
     * pixels with at least 30% of the peak.
     */
    private double tensorForceMinPercentage;
    /**
     * Only grows, because countMaxForce takes the maximum against its previous value.
     */
    private int maxTensorValue = 0;
    /**
     * Upper bound on tensorPoints; larger sets are randomly sampled down to this size.
     */
    private int maxTensorPointsCount;
    private boolean isInited = false;

    /**
     * Applier output, or the scaled copy or the original when creating it fails; read pixel by
     * pixel in countMaxForce and sortTensorPoints.
     */
    private Bitmap tensor;
    private List<TensorPoint> tensorPoints;
    private final Context context;

    public DiffusionTask(Context context, final Bitmap bitmapOrig, double tensorRadiusPercentage,
                         int tensorScaleDown) {
        this.context = context;
        this.bitmapOrig = bitmapOrig;
        this.tensorRadiusPercentage = tensorRadiusPercentage;
        this.tensorScaleDown = tensorScaleDown;
    }

    private void countMaxForce() {
        log("createTensor countMaxForce");
        // With 0.02 and a 2000x1500 original, a 40 pixel margin is skipped on every side.
        int border = (int) (tensorRadiusPercentage * Math.max(bitmapOrig.getWidth(), bitmapOrig.getHeight()));
        for (int x = border; x < tensor.getWidth() - border; x++) {
            for (int y = border; y < tensor.getHeight() - border; y++) {
                int c = tensor.getPixel(x, y);
                int b = Color.blue(c);
                int g = Color.green(c);
                // Blue 3 and green 4 give a force of 5.
                float force = (float) Math.sqrt(b * b + g * g);
                this.maxTensorValue = (int) Math.max(maxTensorValue, force);
            }
        }
        log("createTensor countMaxForce = " + maxTensorValue);
    }

    private void createTensor() {
        log("createTensor start = " + tensorRadiusPercentage);
        try {
            Bitmap tensorBitmapScaledTmp = Bitmap.createScaledBitmap(
                    bitmapOrig,
                    bitmapOrig.getWidth() / tensorScaleDown,
                    bitmapOrig.getHeight() / tensorScaleDown,
                    true);
            Bitmap tensorBitmapScaled = tensorBitmapScaledTmp.copy(Bitmap.Config.ARGB_8888, true);
            // createScaledBitmap can hand back the source itself, so the temporary is recycled
            // only when it is neither the original nor the copy just made.
            if (tensorBitmapScaledTmp != bitmapOrig && tensorBitmapScaledTmp != tensorBitmapScaled) {
                // not needed now
                tensorBitmapScaledTmp.recycle();
            }
            try {
                // try rs
                RenderScript rs = RenderScript.create(context);
                try {
                    this.tensor = Applier.apply(tensorRadiusPercentage, tensorBitmapScaled, context);
                } finally {
                    rs.destroy();
                }
            } catch (Throwable t) {
                // When Applier fails, the plain scaled copy becomes the tensor, so its channels
                // hold ordinary image colors.
                t.printStackTrace();
                this.tensor = tensorBitmapScaled;
            }
        } catch (Throwable t) {
            // When scaling or copying fails, the unscaled original serves as the tensor.
            t.printStackTrace();
            this.tensor = bitmapOrig;
        }
        log("createTensor end");
    }

    /**
     * Point positions are fractions, so the same points map onto modelBitmap for drawing and onto
     * image for color sampling, which may differ in size. Each point's brushIndex must be a valid
     * index into both brush arrays. Returns early, leaving modelBitmap partly painted, once
     * isCanceled is set.
     */
    public static void drawBrushes(final Bitmap modelBitmap, int[] brushesIds, int[] brushesMaskIds,
                                   float brushScaleFactor,
                                   AtomicBoolean isCanceled, float alpha, List<TensorPoint> points,
                                   Context context, Bitmap image, DiffusionTaskListener listener) {
        if (isCanceled.get()) return;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (isCanceled.get()) return;

        // Nothing is drawn until sortTensorPoints has produced a non-empty list.
        if (points == null || points.size() <= 0) {
            Log.w("DiffusionTask", "drawCanceled points not inited");
            return;
        }

        log("drawBrushes start ");

        Bitmap[] brushes = new Bitmap[brushesIds.length];
        Bitmap[] brushesMask = new Bitmap[brushesMaskIds.length];
        for (int i = 0; i < brushesIds.length; i++) {
            brushes[i] = ((BitmapDrawable) context.getResources().getDrawable(brushesIds[i])).getBitmap();
            brushesMask[i] = ((BitmapDrawable) context.getResources().getDrawable(brushesMaskIds[i])).getBitmap();
        }

        // One 40x80 tile is rebuilt for every point and then scaled onto the canvas.
        Bitmap tempBitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        Canvas tempBitmapCanvas = new Canvas(tempBitmap);
        Rect srcBitmapRect = new Rect(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
        // For a 1000x800 model, 1000 * 0.04 = 40, divided by min(40, 80) = 40 gives 1, then
        // multiplied by brushScaleFactor.
        float scale = Math.max(modelBitmap.getWidth(), modelBitmap.getHeight()) * 0.04f / Math.min
                (tempBitmap.getWidth(), tempBitmap.getHeight()) * brushScaleFactor;
        Canvas canvas = new Canvas(modelBitmap);
        int count = 0;
        for (TensorPoint p : points) {
            int x = (int) (p.getX() * modelBitmap.getWidth());
            int y = (int) (p.getY() * modelBitmap.getHeight());
            int xSrc = Utils.clamp((int) (p.getX() * image.getWidth()), 0, image.getWidth() - 1);
            int ySrc = Utils.clamp((int) (p.getY() * image.getHeight()), 0, image.getHeight() - 1);
            float angle = p.getAngleDegrees();
            int brushIndex = p.getBrushIndex();
            Bitmap brush = brushes[brushIndex];
            Bitmap maskBrush = brushesMask[brushIndex];

            Matrix matrix = new Matrix();
            RectF brushRect = new RectF(0, 0, brush.getWidth(), brush.getHeight());
            RectF tileRect = new RectF(0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
            // Fits the brush inside the tile keeping its aspect ratio, centered; mapRect then
            // turns brushRect into the brush's bounds within the tile.
            matrix.setRectToRect(brushRect, tileRect, Matrix.ScaleToFit.CENTER);

            matrix.mapRect(brushRect);

            // Floods the tile with the color sampled under the point.
            tempBitmapCanvas.drawColor(image.getPixel(xSrc, ySrc));

            // DST_IN keeps that color only where the brush has alpha.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            tempBitmapCanvas.drawBitmap(brush, matrix, paint);

            // Clears everything outside the brush bounds, inset by one pixel on each side,
            // trimming the scaled brush's edge pixels.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            tempBitmapCanvas.drawRect(new RectF(0, 0, brushRect.left + 1, tileRect.bottom), paint);
            tempBitmapCanvas.drawRect(new RectF(0, 0, tileRect.right, brushRect.top + 1), paint);
            tempBitmapCanvas.drawRect(new RectF(brushRect.right - 1, 0, tileRect.right, tileRect.bottom), paint);
            tempBitmapCanvas.drawRect(new RectF(0, brushRect.bottom - 1, tileRect.right, tileRect.bottom), paint);
            paint.setXfermode(null);

            // The mask brush is drawn over the colored stroke in normal mode.
            tempBitmapCanvas.drawBitmap(maskBrush, matrix, paint);

            canvas.save();

            canvas.translate(x, y);
            canvas.rotate(angle);
            // Stronger points are drawn smaller: forcePercent 0.2 gives 0.8, while 0.8 or more is
            // held at half size.
            float s = Math.max(0.5f, 1 - p.getForcePercent());
            canvas.scale(s, s);

            // Width and height are halved in integer math, so with scale 1 the rect spans -20..20
            // by -40..40, centered on the point.
            RectF dstBitmapRect = new RectF(-tempBitmap.getWidth() / 2 * scale,
                    -tempBitmap.getHeight() / 2 * scale,
                    tempBitmap.getWidth() / 2 * scale,
                    tempBitmap.getHeight() / 2 * scale);
            paint.setAlpha((int) (alpha * 255));
            canvas.drawBitmap(tempBitmap, srcBitmapRect, dstBitmapRect, paint);
            paint.setAlpha(255);
            canvas.restore();

            if (listener != null) {
                // With the default 150 the listener sees the bitmap after points 0, 150, 300 and
                // so on.
                if (count++ % Math.max(1, listener.getSpendFramesCount()) == 0) {
                    listener.updateImage(modelBitmap);
                }
            }

            if (isCanceled.get()) return;
        }
        log("drawBrushes end ");
    }

    public Bitmap getBitmapOrig() {
        return bitmapOrig;
    }

    public List<TensorPoint> getTensorPoints() {
        return tensorPoints;
    }

    /**
     * Must run before sortTensorPoints. createTensor catches its own failures, so isInited stays
     * false only when countMaxForce throws.
     */
    public void initTensor() {
        try {
            createTensor();
            countMaxForce();
            isInited = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isInited() {
        return isInited;
    }

    public void setMaxTensorPointsCount(int maxTensorPointsCount) {
        this.maxTensorPointsCount = maxTensorPointsCount;
    }

    public void setTensorForceMinPercentage(double tensorForceMinPercentage) {
        this.tensorForceMinPercentage = tensorForceMinPercentage;
    }

    /**
     * Requires initTensor; brushesCount bounds the random brush indices, which must fit the arrays
     * later given to drawBrushes.
     */
    public void sortTensorPoints(int brushesCount) {
        log("sortTensorPoints start = " + tensorForceMinPercentage);
        this.tensorPoints = new ArrayList<>();
        for (int x = 0; x < tensor.getWidth(); x++) {
            for (int y = 0; y < tensor.getHeight(); y++) {
                int c = tensor.getPixel(x, y);
                int r = Color.red(c);
                int b = Color.blue(c);
                int g = Color.green(c);
                float force = (float) Math.sqrt(b * b + g * g);
                // Compares each pixel's force to the peak from countMaxForce.
                float percentage = force / maxTensorValue;
                if (percentage >= tensorForceMinPercentage) {
                    // Position is stored as a fraction of tensor size; red maps to degrees, so 255
                    // gives 360 and 128 about 180.7.
                    tensorPoints.add(new TensorPoint(c,
                            x * 1.0 / tensor.getWidth(),
                            y * 1.0 / tensor.getHeight(),
                            force,
                            r * 360.0f / 255.0f));
                }
            }
        }
        log("sortTensorPoints readed = " + tensorPoints.size());
        // Indices are drawn independently, so a point may be picked more than once.
        if (this.tensorPoints.size() > maxTensorPointsCount) {
            List<TensorPoint> listTmp = new ArrayList<>();
            int s = tensorPoints.size();
            for (int i = 0; i < maxTensorPointsCount; i++) {
                int index = Utils.randomInt(s);
                listTmp.add(tensorPoints.get(index));
            }
            tensorPoints = listTmp;
        }
        for (TensorPoint p : tensorPoints) {
            p.setBrushIndex(Utils.randomInt(brushesCount));
            p.setForcePercent(p.getForce() / maxTensorValue);
        }
        log("sortTensorPoints removed length = " + tensorPoints.size());
        // Ascending force sort followed by a shuffle within equal-force runs: weaker points come
        // first and ties get random order.
        Collections.sort(tensorPoints, new TensorPointComparator());
        log("sortTensorPoints sorted");
        ShuffleArray.shuffle(tensorPoints);
        log("sortTensorPoints end");
    }

}
