/*
 * Same grid as the drawer class, but as a View that draws over its own full canvas in onDraw,
 * first a wide dark pass then a narrow light one. It renders in a software layer from Honeycomb
 * on. switchSectionsCount steps the count through 3, 6, 12 and 1, then invalidates so the new grid
 * shows.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

public class GreedViewSkew extends View {
    public GreedViewSkew(Context context) {super(context); init();}
    public GreedViewSkew(Context context, AttributeSet attrs) { super(context, attrs); init();}
    public GreedViewSkew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); init();
    }

    /**
     * Field initializers run after super() and before init(), so getContext() already returns the
     * context here.
     */
    private float gridStrokeWidthDark = Utils.dpToPx(2.5f, getContext());
    private float gridStrokeWidthLight = Utils.dpToPx(1.5f, getContext());
    private int gridColorDark = Color.argb((int) (255 * 0.2f), 0, 0, 0);
    private int gridColorLight = Color.argb((int) (255 * 0.4f), 255, 255, 255);
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    private int[] iconsList = {
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_off
    };
    private int[] sections = {3, 6, 12, 1};
    /**
     * Index 3 means 1 section, so a new view draws no lines.
     */
    private int sectionsPosition = 3;

    private void init() {
        // Software layer type is set only where the API exists, level 11 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG); // Antialiasing
        paint.setColor(Color.argb(178, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
    }

    public void drawGrid(Canvas canvas, RectF rect) {
        int s = sections[sectionsPosition]; // Number of sections

        // Example: s = 6 on a 600 px width draws verticals at 100, 200, 300, 400 and 500.
        for (int iHor = 1; iHor < s; iHor++) {
            float x = (rect.width() * iHor / s);
            canvas.drawLine(rect.left + x, rect.top, rect.left + x, rect.bottom, paint);
        }

        for (int iVer = 1; iVer < s; iVer++) {
            float y = (rect.height() * iVer / s);
            canvas.drawLine(rect.left, rect.top + y, rect.right, rect.top + y, paint);
        }
    }

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The grid always covers the whole canvas, whatever rect a caller of drawGrid might pass.
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        // Dark wide pass first, then the light narrow pass drawn over the same positions.
        paint.setStrokeWidth(gridStrokeWidthDark);
        paint.setColor(gridColorDark);
        drawGrid(canvas, rect);
        paint.setStrokeWidth(gridStrokeWidthLight);
        paint.setColor(gridColorLight);
        drawGrid(canvas, rect);
        super.onDraw(canvas);
    }

    public void switchSectionsCount() {
        sectionsPosition++;
        if (sectionsPosition >= sections.length)
            sectionsPosition = 0;
        // Redraw is needed here because onDraw reads sectionsPosition.
        invalidate();
    }
}
