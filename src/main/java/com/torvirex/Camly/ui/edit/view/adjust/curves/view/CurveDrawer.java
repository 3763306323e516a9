/*
 * Renders the curve editor onto a Canvas, mapping 0 to 1 model coordinates into the view's padded
 * rectangle with y flipped. draw paints in a fixed order, outer shadow frame, grid, border, an
 * optional shadow pass, then the curve and control points, so later layers cover earlier ones. One
 * shared Paint is reconfigured by every step, so each helper sets style, width and colour before
 * drawing. The model is only read.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.utils.Utils;

import java.util.List;

public class CurveDrawer {

    private static final int COLOR_GRID = Color.parseColor("#80ffffff");
    private static final int COLOR_LINE = Color.WHITE;
    private static final int COLOR_BORDER = Color.WHITE;
    private static final int COLOR_POINT = Color.WHITE;
    /**
     * Selected and plain points share a colour, so selection shows only through the larger size.
     */
    private static final int COLOR_POINT_SELECTED = Color.WHITE;

    private static final int COLOR_SHADOW = Color.parseColor("#63000000");
    private static final int COLOR_SHADOW_BORDER = Color.parseColor("#63000000");
    /**
     * No setter exists in this class, so the shadow pass in draw always runs.
     */
    private boolean isShadowEnable = true;

    /**
     * Sizes in dp; the constructor converts them through Utils.dpToPx into the final fields below.
     */
    private static final float STROKE_WIDTH = 3f;
    private static final float POINT_WIDTH = 11f;
    private static final float POINT_WIDTH_SELECTED = 18f;
    private static final float BORDER_WIDTH = 2f;
    private static final float BORDER_SHADOW_WIDTH = 6f;
    private static final float GRID_WIDTH = 1f;
    private static final float PADDING_BASE = 0;

    /**
     * Padding is in pixels once set; with PADDING_BASE at 0 the curve fills the whole canvas
     * unless a setter changes it.
     */
    private float paddingBottom = PADDING_BASE;
    private float paddingLeft = PADDING_BASE;
    private float paddingRight = PADDING_BASE;
    private float paddingTop = PADDING_BASE;

    private Paint paint;

    private CurveModel model;

    /**
     * Start at 1 and are replaced by the canvas size at the start of every draw call.
     */
    private float viewHeight = 1;
    private float viewWidth = 1;

    private final float strokeWidth;
    private final float pointWidth;
    private final float pointWidthSelected;
    private final float borderWidth;
    private final float borderShadowWidth;
    private final float gridWidth;

    private Path curvePath = new Path();

    /**
     * At 0 or 1 the grid loops do not run, so no grid lines are drawn until setSectionCount gives
     * a larger value.
     */
    private int sectionCount = 0;

    public CurveDrawer(CurveModel model, Context context) {
        this.model = model;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        strokeWidth = Utils.dpToPx(STROKE_WIDTH, context);
        pointWidth = Utils.dpToPx(POINT_WIDTH, context);
        pointWidthSelected = Utils.dpToPx(POINT_WIDTH_SELECTED, context);
        borderWidth = Utils.dpToPx(BORDER_WIDTH, context);
        borderShadowWidth = Utils.dpToPx(BORDER_SHADOW_WIDTH, context);
        gridWidth = Utils.dpToPx(GRID_WIDTH, context);

        paddingBottom = Utils.dpToPx(PADDING_BASE, context);
        paddingLeft = Utils.dpToPx(PADDING_BASE, context);
        paddingRight = Utils.dpToPx(PADDING_BASE, context);
        paddingTop = Utils.dpToPx(PADDING_BASE, context);
    }

    /**
     * Scales into the space between the left and right padding. Example: width 400 with 20 px
     * padding on each side maps x = 0.5 to 0.5 * 360 + 20 = 200.
     */
    private float convertX01ToScreen(float x) {
        return x * (viewWidth - paddingLeft - paddingRight) + paddingLeft;
    }

    // Y grows upwards in curve space and downwards on screen
    private float convertY01ToScreen(float y) {
        return (1 - y) * (viewHeight - paddingTop - paddingBottom) + paddingTop;
    }

    private void drawBorder(Canvas canvas, int color, float width) {
        if (paint == null) return;
        if (canvas == null) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);

        // Curve y = 1 maps to the top edge and y = 0 to the bottom, so the corners are passed in
        // that order to keep left < right and top < bottom.
        RectF rect = new RectF(
                convertX01ToScreen(0),
                convertY01ToScreen(1),
                convertX01ToScreen(1),
                convertY01ToScreen(0)
        );

        canvas.drawRect(rect, paint);
    }

    private void drawBorderShadow(Canvas canvas, int color, float shadowWidth) {
        if (paint == null) return;
        if (canvas == null) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(shadowWidth);
        paint.setColor(color);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float top = convertY01ToScreen(1);
        float bottom = convertY01ToScreen(0);
        // A stroke is centred on the rectangle edge, so growing the rectangle by half the width on
        // each side puts the whole shadow stroke outside the border; a 6 px width grows it by 3 px
        // per side.
        float subOffset = -shadowWidth / 2f;
        float addOffset = shadowWidth / 2f;

        RectF rect = new RectF(
                left + subOffset,
                top + subOffset,
                right + addOffset,
                bottom + addOffset
        );

        canvas.drawRect(rect, paint);
    }

    private void drawCurve(Canvas canvas, int color, float width) {
        if (paint == null) return;
        if (curvePath == null) return;
        if (model == null) return;
        if (canvas == null) return;
        if (model.getCurveLinePoints() == null) return;
        if (model.getCurveLinePoints().size() <= 0) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);

        List<PointF> points = model.getCurveLinePoints();

        PointF firstPoint = points.get(0);

        curvePath.reset();
        // The first sample is also added by the loop, giving a zero-length first segment.
        curvePath.moveTo(convertX01ToScreen(firstPoint.x), convertY01ToScreen(firstPoint.y));

        for (int i = 0; i < points.size(); i++) {
            PointF point = points.get(i);
            curvePath.lineTo(convertX01ToScreen(point.x), convertY01ToScreen(point.y));
        }

        canvas.drawPath(curvePath, paint);
    }

    private void drawGrid(Canvas canvas, int color, float width) {
        if (paint == null) return;
        if (canvas == null) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float top = convertY01ToScreen(1);
        float bottom = convertY01ToScreen(0);

        RectF rect = new RectF(
                left,
                top,
                right,
                bottom
        );

        // Lines sit at each i / sectionCount of the width; with sectionCount 4 that is three
        // vertical lines at a quarter, a half and three quarters.
        for (int i = 1; i < sectionCount; i++) {
            float offset = rect.width() * i / sectionCount;
            canvas.drawLine(rect.left + offset, rect.top, rect.left + offset, rect.bottom, paint);
        }

        for (int i = 1; i < sectionCount; i++) {
            float offset = rect.height() * i / sectionCount;
            canvas.drawLine(rect.left, rect.top + offset, rect.right, rect.top + offset, paint);
        }
    }

    private void drawPoints(Canvas canvas, int color, int colorSelected, float width, float widthSelected) {
        if (paint == null) return;
        if (model == null) return;
        if (canvas == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 0) return;

        // Points are drawn as filled discs whose radius is half the given width.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        List<CurvePoint> points = model.getPoints();

        for (int i = 0; i < points.size(); i++) {
            CurvePoint point = points.get(i);

            float pointX = point.x;
            float pointY = point.y;
            boolean isSelected = point.isSelected;

            float screenX = convertX01ToScreen(pointX);
            float screenY = convertY01ToScreen(pointY);
            float widthTemp = isSelected ? widthSelected : width;
            int colorTemp = isSelected ? colorSelected : color;

            paint.setColor(colorTemp);

            canvas.drawCircle(screenX, screenY, widthTemp / 2f, paint);
        }
    }


    public void draw(Canvas canvas) {
        if (paint == null) return;
        if (canvas == null) return;

        // Canvas size is read on every draw, so values from setViewHeight and setViewWidth only
        // last until the next draw.
        viewHeight = canvas.getHeight();
        viewWidth = canvas.getWidth();

        drawBorderShadow(canvas, COLOR_SHADOW_BORDER, borderShadowWidth);

        drawGrid(canvas, COLOR_GRID, gridWidth);
        drawBorder(canvas, COLOR_BORDER, borderWidth);

        if (isShadowEnable) {
            // The shadow pass adds 3 raw pixels, not dp, to each width and is drawn first so the
            // white curve and points sit on top of it.
            drawCurve(canvas, COLOR_SHADOW, strokeWidth + 3f);
            drawPoints(canvas, COLOR_SHADOW, COLOR_SHADOW, pointWidth + 3f, pointWidthSelected + 3f);
        }
        drawCurve(canvas, COLOR_LINE, strokeWidth);
        drawPoints(canvas, COLOR_POINT, COLOR_POINT_SELECTED, pointWidth, pointWidthSelected);
    }

    /**
     * Only swaps the model; the drawer reads whatever curve samples the model already holds.
     */
    public void setModel(CurveModel model) {
        this.model = model;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    /**
     * Padding setters take pixels and replace the dp-converted defaults; the change shows on the
     * next draw.
     */
    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(float viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }
}
