/*
 * Renders the edited image into a new canvas sized by the on-screen view. A background drawable
 * fills the canvas, the image is drawn with the view's transformation matrix, and an optional
 * frame is stretched over the top. The view matrix, current view rect and initial view rect are
 * set before applying. The matrix is kept as nine floats so it survives serialization, while the
 * Matrix object itself is transient. applyTransform maps corner points through the same geometry
 * so later steps stay aligned.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.BackgroundDrawableData;
import com.torvirex.Camly.ui.edit.view.design.instasize.SvgDrawable;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.FrameItem;
import com.torvirex.Camly.utils.UtilsRect;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class InstaSizeAction extends BaseAction {

    private transient Context context;
    private transient Matrix viewImageMatrix;
    /**
     * Identity by default. setViewImageMatrix overwrites it, and getMatrix rebuilds
     * viewImageMatrix from it when the transient field is null.
     */
    private float[] matrixValues = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private RectF viewRect;
    private RectF viewInitialRect;

    private BackgroundDrawableData backgroundDrawableData;
    private FrameItem frameItem;

    public InstaSizeAction() {

    }

    /**
     * backgroundDrawableData must be set before applyWithOOM reaches this call.
     */
    private Drawable getBackground(Context context, Bitmap bitmap) {
        return backgroundDrawableData.getDrawable(context, bitmap);
    }

    private Matrix getMatrix() {
        if (viewImageMatrix == null) {
            viewImageMatrix = new Matrix();
            viewImageMatrix.setValues(matrixValues);
        }
        // Returns a copy, so callers can pre- or post-scale it without changing the stored matrix.
        return new Matrix(viewImageMatrix);
    }

    @Override
    public PointF[] applyTransform(PointF[] points) {
        Matrix m = getMatrix();
        Matrix inverse = new Matrix();
        m.invert(inverse);
        RectF r = new RectF(viewRect);

        PointF[] srcPoints = UtilsRect.rectToPoints(viewInitialRect);
        PointF[] dstPointsOut = points;

        // Maps viewInitialRect's corners onto the given points; it is applied after the view
        // rect's corners are taken back through the inverse view matrix.
        Matrix m2 = UtilsRect.getMatrixPolyToPoly(srcPoints, dstPointsOut);
        return UtilsRect.clonePoints(UtilsRect.applayMatrixToPoints(UtilsRect.applayMatrixToPoints(UtilsRect.rectToPoints(r), inverse), m2));
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmapIn) throws OutOfMemoryError {

        RectF r = new RectF(viewRect);

        Matrix m = getMatrix();
        Matrix inverse = new Matrix();
        m.invert(inverse);
        // Corners of the view rect in the matrix's source coordinates; the lengths of two adjacent
        // edges give the visible size.
        PointF[] dstPoints = UtilsRect.applayMatrixToPoints(UtilsRect.rectToPoints(r), inverse);
        RectF bitmapRect = new RectF(0, 0, (float) UtilsRect.distance(dstPoints[0], dstPoints[1]), (float) UtilsRect.distance(dstPoints[1], dstPoints[2]));

        float bitmapVisibleSquadWidth = 1;

        // Ratio of visible size to bitmap size. For example, a visible area of 2000x1500 over a
        // 1000x1000 bitmap gives k = min(2, 1.5) = 1.5, and the branch below scales the bitmap to
        // round(666.7) = 667 pixels square. Each side is kept at least 1 pixel.
        float k = Math.min(bitmapRect.width() * bitmapVisibleSquadWidth / bitmapIn.getWidth(), bitmapRect.height() * bitmapVisibleSquadWidth / bitmapIn.getHeight());

        // scale the source down when the visible area is smaller than the bitmap
        Bitmap bitmap;
        if (k > 1) {
            bitmap = Bitmap.createScaledBitmap(bitmapIn, Math.max(Math.round(bitmapIn.getWidth() * bitmapVisibleSquadWidth / k), 1), Math.max(Math.round(bitmapIn.getHeight() * bitmapVisibleSquadWidth / k), 1), true);

        } else {
            bitmap = bitmapIn;
        }

        Matrix matrix = getMatrix();

        // Scale between bitmap pixels and initial-view units. Pre-scaling by 1/k lets the view
        // matrix, built for view units, act directly on bitmap pixels; its inverse then gives the
        // output size in bitmap pixels.
        k = Math.min(bitmap.getWidth() * bitmapVisibleSquadWidth / new RectF(viewInitialRect).width(), bitmap.getHeight() * bitmapVisibleSquadWidth / new RectF(viewInitialRect).height());
        matrix.preScale(1 / k, 1 / k);
        inverse = new Matrix();
        matrix.invert(inverse);
        dstPoints = UtilsRect.applayMatrixToPoints(UtilsRect.rectToPoints(r), inverse);
        RectF resultBitmapSizeNoScale = new RectF(0, 0, (float) UtilsRect.distance(dstPoints[0], dstPoints[1]), (float) UtilsRect.distance(dstPoints[1], dstPoints[2]));

        // The output size is truncated to whole pixels here, while the background bounds below
        // round up so the background covers the whole canvas.
        Bitmap bitmapOut = Bitmap.createBitmap((int) resultBitmapSizeNoScale.width(), (int) resultBitmapSizeNoScale.height(), Bitmap.Config.ARGB_8888);
        if (bitmapOut == null || bitmapOut.isRecycled()) {
            throw new OutOfMemoryError("Can't create bitmap copy.");
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Canvas canvas = new Canvas(bitmapOut);
        Drawable background = getBackground(context, bitmapIn);
        background.setBounds(0, 0, (int) Math.ceil(resultBitmapSizeNoScale.width()), (int) Math.ceil(resultBitmapSizeNoScale.height()));
        background.draw(canvas);

        // The larger of the two output-to-view ratios. Applied after the view matrix, it turns
        // view coordinates into output pixels.
        float scale = Math.max(new RectF(resultBitmapSizeNoScale).width() / new RectF(viewRect).width(), new RectF(resultBitmapSizeNoScale).height() / new RectF(viewRect).height());


        Matrix scaledMatrix = new Matrix(matrix);
        scaledMatrix.postScale(scale, scale);

        canvas.drawBitmap(bitmap, scaledMatrix, paint);

        if (frameItem != null) {
            Drawable drawable = null;
            String url = frameItem.getUriLarge();
            if (url.endsWith("svg")) {
                try {
                    String assetsStr = "assets://";
                    SVG svg = SVG.getFromAsset(context.getAssets(), url.replace(assetsStr, ""));

                    Picture picture = svg.renderToPicture();
                    drawable = new SvgDrawable(picture, svg.getDocumentWidth(), svg.getDocumentHeight());
                } catch (SVGParseException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                // Any other frame URL is loaded synchronously through ImageLoader.
                Bitmap svg = ImageLoader.getInstance().loadImageSync(url);
                if (svg != null && !bitmap.isRecycled()) {
                    drawable = new BitmapDrawable(context.getResources(), svg);
                }
            }
            if (drawable != null) {
                try {
                    // The frame is stretched over the whole output. A failure while drawing it is
                    // printed, and the output is still returned.
                    drawable.setBounds(0, 0, bitmapOut.getWidth(), bitmapOut.getHeight());
                    drawable.draw(canvas);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        }

        return bitmapOut;
    }

    public FrameItem getFrameItem() {
        return frameItem;
    }

    @Override
    public int getProgressWeight() {
        return 2;
    }

    @Override
    public void removeFiles() {
        // Removes the base action's files first, then those of the background data if it is set.
        super.removeFiles();
        if (backgroundDrawableData != null) {
            backgroundDrawableData.removeFiles();
        }
    }

    public void setBackgroundDrawableData(BackgroundDrawableData backgroundDrawableData) {
        this.backgroundDrawableData = backgroundDrawableData;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFrameItem(FrameItem frameItem) {
        this.frameItem = frameItem;
    }

    public void setViewImageMatrix(Matrix matrix) {
        // Keeps a copy and writes its nine values into matrixValues, so the matrix is persisted.
        viewImageMatrix = new Matrix(matrix);
        matrix.getValues(matrixValues);
    }

    public void setViewInitialRect(RectF viewInitialRect) {
        this.viewInitialRect = viewInitialRect;
    }

    public void setViewRect(RectF viewRect) {
        // Stored as a copy, while viewInitialRect is kept by reference.
        this.viewRect = new RectF(viewRect);
    }
}
