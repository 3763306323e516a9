/*
 * Draws a grid of evenly spaced lines over a rectangle without being a View itself.
 * drawGridWithShadow draws the same lines twice, a wide dark pass then a narrow light pass on top,
 * giving each line a shadow. switchSectionsCount cycles the section count through 3, 6, 12 and 1,
 * and getIconResId gives the icon for the current step.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

public class GreedDrawer {
    private float gridStrokeWidthDark = 0;
    private float gridStrokeWidthLight = 0;
    private int gridColorDark = Color.argb((int) (255 * 0.2f), 0, 0, 0);
    private int gridColorLight = Color.argb((int) (255 * 0.4f), 255, 255, 255);
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    /**
     * Index-aligned with sections; only the last step, 1 section, uses the off icon.
     */
    private int[] iconsList = {
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_off
    };
    private int[] sections = {3, 6, 12, 1};
    /**
     * Starts at index 3, 1 section, so no lines are drawn until switched.
     */
    private int sectionsPosition = 3;

    private final Context context;

    public GreedDrawer(Context context) {
        this.context = context;
        // Stroke widths are converted from dp to pixels once here.
        gridStrokeWidthDark = Utils.dpToPx(2.5f, context);
        gridStrokeWidthLight = Utils.dpToPx(1.5f, context);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG); // Antialiasing
        paint.setColor(Color.argb(178, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        // These colour and width settings apply only to plain drawGrid calls; drawGridWithShadow
        // overwrites both.
        paint.setStrokeWidth(2.0f);
    }

    public void drawGrid(Canvas canvas, RectF rect) {
        int s = sections[sectionsPosition]; // Number of sections
        int centerHor = 7 >> 1;

        // Draws s - 1 lines per axis: s = 3 on a 300 px wide rect gives x = 100 and 200; s = 1
        // draws none.
        for (int iHor = 1; iHor < s; iHor++) {
            float x = (rect.width() * iHor / s);
            canvas.drawLine(rect.left + x, rect.top, rect.left + x, rect.bottom, paint);
        }

        for (int iVer = 1; iVer < s; iVer++) {
            float y = (rect.height() * iVer / s);
            canvas.drawLine(rect.left, rect.top + y, rect.right, rect.top + y, paint);
        }
    }

    /**
     * Dark pass first so the light lines land on top of it.
     */
    public void drawGridWithShadow(Canvas canvas, RectF rect) {
        paint.setStrokeWidth(gridStrokeWidthDark);
        paint.setColor(gridColorDark);
        drawGrid(canvas, rect);
        paint.setStrokeWidth(gridStrokeWidthLight);
        paint.setColor(gridColorLight);
        drawGrid(canvas, rect);
    }

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        drawGridWithShadow(canvas, rect);
    }

    /**
     * Wraps from the last index back to 0, so 1 section is followed by 3.
     */
    public void switchSectionsCount() {
        sectionsPosition++;
        if (sectionsPosition >= sections.length)
            sectionsPosition = 0;
    }
}
