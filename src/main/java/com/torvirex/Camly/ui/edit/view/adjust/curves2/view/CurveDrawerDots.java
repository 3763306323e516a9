/*
 * Variant of CurveDrawer that draws a fixed three-by-three grid with no section labels and adds
 * the control points as discs. draw runs the base sequence, which dispatches to the overridden
 * drawGrid and the empty drawTexts, then calls drawPoints last so the points sit above the curve.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class CurveDrawerDots extends CurveDrawer {

    public CurveDrawerDots(CurveModel model, Context context) {
        super(model, context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        drawPoints(canvas, COLOR_POINT, COLOR_POINT_SELECTED, pointWidth, pointWidthSelected);
    }

    /**
     * Left empty so labels are never drawn, whatever the section count.
     */
    @Override
    protected void drawTexts(Canvas canvas, int color, float width) {
        // do nothing
    }

    /**
     * Uses its own count of 3 instead of the sectionCount field, so two vertical and two
     * horizontal lines split the plot into thirds; the dashed diagonal matches the base class.
     */
    @Override
    protected void drawGrid(Canvas canvas, int color, float borderWidth) {
        if (paint == null)
            return;

        if (canvas == null)
            return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float bottom = convertY01ToScreen(1);
        float top = convertY01ToScreen(0);

        RectF localRect = new RectF(left, bottom, right, top);

        int sectionCount = 3;
        for (int i = 1; i < sectionCount; i++) {
            float lineRight = localRect.width() * i / sectionCount;
            canvas.drawLine(localRect.left + lineRight, localRect.top, localRect.left + lineRight, localRect.bottom, paint);
        }

        for (int i = 1; i < sectionCount; i++) {
            float lineTop = localRect.height() * i / sectionCount;
            canvas.drawLine(localRect.left, localRect.top + lineTop, localRect.right, localRect.top + lineTop, paint);
        }

        paint.setPathEffect(dashEffect);
        paint.setStrokeWidth(paint.getStrokeWidth() * 2);
        Path path = new Path();
        path.moveTo(localRect.left, localRect.bottom);
        path.lineTo(localRect.right, localRect.top);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
    }
}
