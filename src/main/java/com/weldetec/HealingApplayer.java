/*
 * Heals a masked part of a bitmap by painting over it with pixels taken from another spot of the
 * same image, in the manner of a clone stamp. draw clips to the source path, builds an alpha mask
 * from brush circles, and fills that mask with the image shifted from the dstMatrix place to the
 * srcMatrix place. The patch is optionally tinted by outline color averages and blended back
 * toward the original by opacity. Static helpers sample points along path outlines for color
 * averaging, the farthest-point search and getRegionOffset. getRegionOffset uses the RenderScript
 * objects made in the constructor.
 */
package com.weldetec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.renderscript.RenderScript;

import com.torvirex.Camly.ui.edit.view.retouch.inpaint.StampImageView;
import com.torvirex.Camly.utils.Logger;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.example.android.rs.sample.ScriptC_find_region;
import com.example.android.rs.sample.ScriptC_healing;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the RenderScript context and scripts used for region matching; the drawing helpers are
 * static and need no instance.
 */
public class HealingApplayer {

    /**
     * Shared by every erase circle in draw to cut alpha out of the mask.
     */
    private static PorterDuffXfermode modeDstOut = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private RenderScript mRs;
    private ScriptC_healing mHealingScript;
    transient private ScriptC_find_region mFindRegion;
    private Context context;

    /**
     * Any failure while creating RenderScript or the scripts is only printed, so the fields may
     * stay null and getRegionOffset then falls back to its own offset guess.
     */
    public HealingApplayer(Context context) {
        this.context = context;
        try {
            mRs = RenderScript.create(context);
            mHealingScript = new ScriptC_healing(mRs);
            mFindRegion = new ScriptC_find_region(mRs);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The caller's bitmap is recycled when the copy is a distinct object, so it must not be used
     * after this call.
     */
    public static Bitmap applay(Bitmap bitmap, Path srcPath, Matrix srcMatrix, Matrix dstMatrix,
            float opacity, List<StampImageView.CircleItem> data, boolean enableMatching) {
        Logger.e("health", "start 2");
        // The copy is mutable so a Canvas can draw into it.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        draw(canvas, bitmap, srcPath, srcMatrix, dstMatrix, opacity, data, enableMatching);
        canvas.clipPath(srcPath);
        if (bitmap != result) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Returns without drawing if the canvas, bitmap, path or either matrix is null, or if the
     * bitmap is recycled.
     */
    public static void draw(Canvas canvas, Bitmap bitmap, Path srcPath, Matrix srcMatrix,
            Matrix dstMatrix, double opacity, List<StampImageView.CircleItem> data, boolean enableMatching) {
        if (canvas == null) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (srcPath == null) {
            return;
        }
        if (srcMatrix == null) {
            return;
        }
        if (dstMatrix == null) {
            return;
        }
        // The path is copied before transforming so the caller's path stays in its own
        // coordinates.
        Path mappedPath = new Path(srcPath);
        mappedPath.transform(srcMatrix);
        canvas.save();
        canvas.clipPath(mappedPath);
        // MULTIPLY with a fully transparent source yields zero alpha and color, which clears the
        // clipped area so the mask can be built from nothing.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        final float[] coordinates = { 0, 0 };
        for (StampImageView.CircleItem circleItem : data) {
            // Erase circles reach 1.3 times farther. Their solid stop at 0.769 (1/1.3) keeps the
            // opaque core at the unscaled radius, so only the extra 30% fades. For example, a
            // mapped radius of 20 becomes 26 with a solid core to 20. Add circles are solid to
            // half their radius.
            float realRadius = srcMatrix.mapRadius(circleItem.radius)
                    * (circleItem.isAdd ? 1F : 1.3F);
            float[] t = circleItem.isAdd ? new float[] { 0, .5F, 1 }
                    : new float[] { 0, .76923076F, 1 };
            coordinates[0] = circleItem.x;
            coordinates[1] = circleItem.y;
            // A radius of zero or less is forced to 1, since RadialGradient rejects non-positive
            // radii.
            if (realRadius <= 0) {
                realRadius = 1;
            }
            srcMatrix.mapPoints(coordinates);
            // Add circles use the default mode to build up mask alpha, and erase circles use
            // DST_OUT to remove it, so the list's order decides overlaps.
            p.setXfermode(circleItem.isAdd ? null : modeDstOut);
            p.setShader(
                    new RadialGradient(coordinates[0], coordinates[1], realRadius,
                            new int[] { Color.BLACK, Color.BLACK, Color.TRANSPARENT }, t,
                            Shader.TileMode.MIRROR));
            canvas.drawCircle(coordinates[0], coordinates[1], realRadius, p);
        }
        final Paint paintOrigUnTouched = new Paint();
        final Paint paintBrushTouched = new Paint();
        paintOrigUnTouched
                .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        paintBrushTouched
                .setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        paintOrigUnTouched.setAntiAlias(true);
        paintOrigUnTouched.setFilterBitmap(true);
        paintBrushTouched.setAntiAlias(true);
        paintBrushTouched.setFilterBitmap(true);
        // SRC_ATOP keeps the mask's alpha and paints image color only where the mask exists. This
        // lays the unshifted image into the mask as a base.
        canvas.drawBitmap(bitmap, 0, 0, paintBrushTouched);

        final Matrix realMatrix = new Matrix();
        canvas.save();
        // Concat order means a pixel passes through the inverted dstMatrix first and then
        // srcMatrix. Content at dstMatrix(q) therefore lands at srcMatrix(q).
        canvas.concat(srcMatrix);
        canvas.concat(Utils.invertMatrix(dstMatrix));

        if (enableMatching) {
            // color1 averages the outline where the patch lands and color2 the outline it is
            // copied from. Their difference becomes a translation in the color matrix, so a
            // landing red of 120 and a source red of 100 add 20 to each copied red.
            int color1 = getMiddleColor(bitmap, srcPath, srcMatrix);
            int color2 = getMiddleColor(bitmap, srcPath, dstMatrix);
            int colorDiffRed = Color.red(color1) - Color.red(color2);
            int colorDiffGreen = Color.green(color1) - Color.green(color2);
            int colorDiffBlue = Color.blue(color1) - Color.blue(color2);
            paintBrushTouched.setStyle(Paint.Style.FILL_AND_STROKE);
            paintBrushTouched.setColorFilter(new ColorMatrixColorFilter(
                    new float[] { 1, 0, 0, 0, colorDiffRed, 0, 1, 0, 0, colorDiffGreen, 0,
                            0, 1, 0, colorDiffBlue, 0, 0, 0, 1, 0 }));
        }
        canvas.drawBitmap(bitmap, realMatrix, paintBrushTouched);
        paintBrushTouched.setColorFilter(null);
        canvas.restore();
        // The original is laid over the patch at alpha (1 - opacity) * 255. Opacity 1 gives alpha
        // 0, leaving the patch intact, and opacity 0.25 gives 191.
        paintBrushTouched.setAlpha((int) ((1 - opacity) * 255));
        canvas.drawBitmap(bitmap, 0, 0, paintBrushTouched);
        paintBrushTouched.setAlpha(255);
        // Restores the state saved before clipping, so the final draw covers the whole canvas.
        canvas.restore();
        // DST_OVER fills whatever is still transparent with the original, behind the healed
        // pixels, the clip's anti-aliased edge included.
        canvas.drawBitmap(bitmap, 0, 0, paintOrigUnTouched);

    }

    /**
     * One sixteenth of the larger bounds side, for example 20 for bounds of 320 by 160.
     */
    private static float getBlurBoundsRadius(Path path) {
        RectF rect = new RectF();
        path.computeBounds(rect, false);
        return Math.max(rect.width(), rect.height()) * 1f / 16f;

    }

    /**
     * Averages the colors at about 100 evenly spaced outline points of the mapped path, clamping
     * each point into the bitmap. If no point is sampled, 0/0 gives NaN, which casts to 0, so
     * black is returned.
     */
    private static int getMiddleColor(Bitmap bitmap, Path path, Matrix matrix) {
        Path mappedPath = new Path(path);
        mappedPath.transform(matrix);
        PathMeasure pathMeasure = new PathMeasure(mappedPath, true);
        float pathLength = pathMeasure.getLength();
        ArrayList<PointF> outlinePoints = getPoints(mappedPath, pathLength / 100);

        double r = 0;
        double g = 0;
        double b = 0;
        double count = 0;

        for (PointF point : outlinePoints) {
            int x = (int) point.x;
            int y = (int) point.y;
            int color = bitmap.getPixel(Utils.clamp(x, 0, bitmap.getWidth() - 1),
                    Utils.clamp(y, 0, bitmap.getHeight() - 1));

            r += Color.red(color);
            g += Color.green(color);
            b += Color.blue(color);

            count++;
        }

        return Color.rgb((int) (r / count), (int) (g / count), (int) (b / count));
    }

    public static ArrayList<PointF> getPoints(Path path) {
        return getPoints(path, getBlurBoundsRadius(path));
    }

    /**
     * Samples each contour of the closed path from distance 0, in step increments that exclude the
     * end point. The step is capped at a quarter of the first contour's length, so that contour
     * yields at least four points when it has length.
     */
    public static ArrayList<PointF> getPoints(Path path, float step) {
        ArrayList<PointF> points = new ArrayList<>();
        PathMeasure pathMeasure = new PathMeasure(path, true);
        float pathLength = pathMeasure.getLength();
        step = Math.min(step, pathLength / 4);
        do {
            pathLength = pathMeasure.getLength();
            float[] coordinates = new float[2];
            for (float distance = 0; distance < pathLength; distance += step) {
                pathMeasure.getPosTan(distance, coordinates, null);
                PointF point = new PointF(coordinates[0], coordinates[1]);
                points.add(point);
            }
        } while (pathMeasure.nextContour());
        return points;

    }

    /**
     * Returns the sampled outline point farthest from the bounds center. The first point wins
     * ties, and the bounds' bottom-right corner is returned when no point lies any distance from
     * the center.
     */
    public static PointF getRemotePoint(Path path) {
        RectF rect = new RectF();
        path.computeBounds(rect, false);
        PointF center = new PointF(rect.centerX(), rect.centerY());
        ArrayList<PointF> points = getPoints(path, getBlurBoundsRadius(path));

        PointF result = new PointF(rect.right, rect.bottom);
        double maxDist = 0;
        for (PointF item : points) {
            double dist = UtilsRect.distance(item, center);
            if (dist > maxDist) {
                maxDist = dist;
                result = item;
            }
        }
        return result;

    }

    /**
     * Interleaves the points as x0, y0, x1, y1, and so on.
     */
    private static float[] pathDotsToArray(List<PointF> points) {
        float[] dots = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            PointF pointF = points.get(i);
            dots[i * 2] = pointF.x;
            dots[i * 2 + 1] = pointF.y;
        }
        return dots;
    }

    /**
     * Finds how far to shift the path to reach a matching area, using the RenderScript region
     * search. Any failure switches to a geometric guess.
     */
    public PointF getRegionOffset(Bitmap bitmap, Path path) {

        // Outline points sampled every 5 units are kept at least 12 pixels inside each bitmap edge
        // before the Region is built.
        List<PointF> srcPoints = getPoints(path, 5);
        for (PointF pointF : srcPoints) {
            if (pointF.x < 12) {
                pointF.x = 12;
            }
            if (pointF.y < 12) {
                pointF.y = 12;
            }

            if (pointF.x > bitmap.getWidth() - 12) {
                pointF.x = bitmap.getWidth() - 12;
            }
            if (pointF.y > bitmap.getHeight() - 12) {
                pointF.y = bitmap.getHeight() - 12;
            }
        }

        Region region = new Region(pathDotsToArray(srcPoints), bitmap);
        PointF offsetPoint = new PointF(0, 0);
        try {
            offsetPoint = region.findMatchOffset(mFindRegion, mRs, bitmap);
        } catch (Throwable t) {
            t.printStackTrace();
            RectF rect = new RectF();
            path.computeBounds(rect, false);

            // try to find unmodified area
            if (rect.width() < rect.height()) {
                // The offset is still (0, 0) at this point. The path is moved by its own width
                // when it is narrower than tall, otherwise by its height, so the shifted area sits
                // beside the original.
                offsetPoint.x = rect.width();
            } else {
                offsetPoint.y = rect.height();
            }

            // The shift points toward the image center. For example, bounds centered at x 900 in a
            // bitmap 1000 wide with width 100 give x = -100.
            offsetPoint.x *= rect.centerX() > bitmap.getWidth() / 2 ? -1 : 1;
            offsetPoint.y *= rect.centerY() > bitmap.getHeight() / 2 ? -1 : 1;

            // These four values measure the room left between the shifted bounds and each bitmap
            // edge. A negative value pulls the offset back by that amount, which keeps the shifted
            // area inside the image where it fits.
            float leftCheck = bitmap.getWidth()
                    - (offsetPoint.x + rect.centerX() + rect.width() / 2);
            float rightCheck = (offsetPoint.x + rect.centerX() - rect.width() / 2);
            float topCheck = bitmap.getHeight()
                    - (offsetPoint.y + rect.centerY() + rect.height() / 2);
            float bottomCheck = (offsetPoint.y + rect.centerY() - rect.height() / 2);
            if (leftCheck < 0) {
                offsetPoint.x -= Math.abs(leftCheck);
            }
            if (rightCheck < 0) {
                offsetPoint.x += Math.abs(rightCheck);
            }
            if (topCheck < 0) {
                offsetPoint.y -= Math.abs(topCheck);
            }
            if (bottomCheck < 0) {
                offsetPoint.y += Math.abs(bottomCheck);
            }
        }

        return offsetPoint;
    }

}
