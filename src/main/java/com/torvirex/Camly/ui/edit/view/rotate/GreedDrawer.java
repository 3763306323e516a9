/*
 * Draws a square grid of evenly spaced lines over a given rectangle, cycling through 1, 3, 6 and
 * 12 sections per side. Each grid is drawn twice, a wider dark pass and then a narrower light pass
 * on top, so lines stay visible on both light and dark images. getIconResId gives the toolbar icon
 * for the current grid. The object keeps no view of its own and draws into whatever canvas and
 * rectangle the caller supplies.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

public class GreedDrawer {

    /**
     * Icon per index of sections: the three real grids (3, 6, 12) use the on icon, the
     * single-section entry the off icon.
     */
    private int[] iconsList = new int[]{
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_off
    };

    public GreedDrawer(Context context) {
        this.context = context;
        // Dark pass is wider than light pass, e.g. 2.5 dp against 1.5 dp, so a dark rim shows on
        // each side of each light line.
        gridStrokeWidthDark = Utils.dpToPx(2.5f, context);
        gridStrokeWidthLight = Utils.dpToPx(1.5f, context);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Initial colour and width only; drawGridWithShadow sets both again before every pass.
        paint.setColor(Color.argb(178, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }


    private final Context context;
    private float gridStrokeWidthDark = 0;
    private float gridStrokeWidthLight = 0;
    private int gridColorDark = Color.argb(51, 0, 0, 0);
    private int gridColorLight = Color.argb(102, 255, 255, 255);
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    /**
     * Index 3 means one section, which draws no lines, so the grid starts hidden.
     */
    private int[] sections = new int[] {3, 6, 12, 1};
    private int sectionsPosition = 3;

    /**
     * Steps through 1, 3, 6, 12 and back to 1 with each call.
     */
    public void switchSectionsCount() {
        sectionsPosition++;
        if(sectionsPosition >= sections.length) {
            sectionsPosition = 0;
        }
    }

    public void drawGrid(Canvas canvas, RectF image) {
        // Lines run at i = 1 to count-1, so one section draws nothing; e.g. 3 sections over a 300
        // px wide image give x = 100 and 200.
        int sectionCount = sections[sectionsPosition];

        // draw vertical lines
        for (int i = 1; i < sectionCount; i++) {
            // The rect's width is a float, so line positions are not rounded to whole pixels.
            float x = image.width() * i / sectionCount;
            canvas.drawLine(image.left + x, image.top, image.left + x, image.bottom, paint);
        }
        // draw horizontal lines
        for (int i = 1; i < sectionCount; i++) {
            float y = image.height() * i / sectionCount;
            canvas.drawLine(image.left, image.top + y, image.right, image.top + y, paint);
        }
    }

    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        drawGridWithShadow(canvas, rect);
    }

    /**
     * Both passes share one Paint, so each sets its width and colour before drawing and the light
     * lines end up on top.
     */
    public void drawGridWithShadow(Canvas canvas, RectF image) {
        paint.setStrokeWidth(gridStrokeWidthDark);
        paint.setColor(gridColorDark);
        drawGrid(canvas, image);

        paint.setStrokeWidth(gridStrokeWidthLight);
        paint.setColor(gridColorLight);
        drawGrid(canvas, image);
    }
}
