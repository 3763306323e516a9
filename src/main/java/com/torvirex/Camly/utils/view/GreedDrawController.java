/*
 * Draws an evenly spaced grid over a width-by-height area and tracks the selected grid density,
 * each with its own icon. switchSectionsCount steps through 3, 6, 12 and 1 sections and then wraps
 * round. onDraw paints the grid twice, first a wide dark translucent pass and then a narrow light
 * pass on top, giving each line a dark edge around a light core.
 */
package com.torvirex.Camly.utils.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

public class GreedDrawController {

    private Paint paint;
    private RectF rect;

    private float gridStrokeWidthDark = Utils.dpToPx(2.5f, BaseApplication.getInstance());
    private float gridStrokeWidthLight = Utils.dpToPx(1.5f, BaseApplication.getInstance());
    private int gridColorDark = Color.argb((int) (255 * 0.2f), 0, 0, 0);
    private int gridColorLight = Color.argb((int) (255 * 0.4f), 255, 255, 255);

    /**
     * Parallel to sections: index i gives the icon for sections[i], and only the 1-section entry
     * uses the off icon.
     */
    private int[] iconsList = {R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off};
    private int[] sections = {3, 6, 12, 1};
    /**
     * Starts at index 3, which is one section, where drawGrid draws no lines.
     */
    private int sectionsPosition = 3;

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    public int getSectionCount() {
        return sections[sectionsPosition];
    }

    public GreedDrawController() {
        paint = new Paint();
        rect = new RectF();
        init();
    }

    private void init() {

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb((int) (255 * 0.7f), 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    public void drawGrid(Canvas canvas, RectF rect) {
        int sections = getSectionCount();

        int a = 0;
        int b = 0;

        // Lines sit at a/sections of the size for a from 1 to sections-1, skipping the edges; with
        // 3 sections and width 300 they fall at x = 100 and 200.
        for (a = 1; a < sections; a++) {
            float value = rect.width() * a / sections;
            canvas.drawLine(rect.left + value, rect.top, rect.left + value, rect.bottom, paint);
        }

        for (b = 1; b < sections; b++) {
            float value = rect.height() * b / sections;
            canvas.drawLine(rect.left, rect.top + value, rect.right, rect.top + value, paint);
        }
    }

    public void onDraw(Canvas canvas, int width, int height) {
        rect.set(0, 0, width, height);

        paint.setStrokeWidth(gridStrokeWidthDark);
        paint.setColor(gridColorDark);
        drawGrid(canvas, rect);

        paint.setStrokeWidth(gridStrokeWidthLight);
        paint.setColor(gridColorLight);
        drawGrid(canvas, rect);
    }

    public void switchSectionsCount() {
        sectionsPosition++;
        if (sectionsPosition >= sections.length) sectionsPosition = 0;
    }

}
