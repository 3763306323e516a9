/*
 * Draws the same two-pass grid as GreedDrawer, but as a View that covers its own bounds.
 * switchSectionsCount steps through 1, 3, 6 and 12 sections and invalidates, and onDraw draws the
 * grid for the current count. init turns on a software layer for the view and sets up the shared
 * Paint.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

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

    /**
     * Java runs field initializers after the View super constructor, so getContext is already set
     * when these dp values are converted.
     */
    private float gridStrokeWidthDark = Utils.dpToPx(2.5f, getContext());
    private float gridStrokeWidthLight = Utils.dpToPx(1.5f, getContext());
    private int gridColorDark = Color.argb(51, 0,0,0);
    private int gridColorLight = Color.argb(102, 255, 255, 255);
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    private int[] iconsList = new int[]{
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_off
    };

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    private int[] sections = new int[] {3, 6, 12, 1};
    /**
     * Starts at one section, so nothing is drawn until the first switch.
     */
    private int sectionsPosition = 3;

    public void switchSectionsCount() {
        sectionsPosition++;
        if(sectionsPosition >= sections.length) {
            sectionsPosition = 0;
        }
        // Redraws at once with the new section count.
        invalidate();
    }

    public void drawGrid(Canvas canvas, RectF image) {
        int sectionCount = sections[sectionsPosition];

        // draw vertical lines
        for (int i = 1; i < sectionCount; i++) {
            float x = image.width() * i / sectionCount;
            canvas.drawLine(image.left + x, image.top, image.left + x, image.bottom, paint);
        }
        // draw horizontal lines
        for (int i = 1; i < sectionCount; i++) {
            float y = image.height() * i / sectionCount;
            canvas.drawLine(image.left, image.top + y, image.right, image.top + y, paint);
        }
    }

    public GreedViewSkew(Context context) {
        super(context);
        init();
    }

    public GreedViewSkew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GreedViewSkew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Overwritten at the start of each onDraw; only the style and anti-alias flag last.
        paint.setColor(Color.argb(178, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    protected void onDraw(Canvas canvas) {
        // The grid spans the whole canvas, so its size follows the view's size.
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());


        // Wide dark pass first, then the narrower light pass drawn over it.
        paint.setStrokeWidth(gridStrokeWidthDark);
        paint.setColor(gridColorDark);
        drawGrid(canvas, rect);

        paint.setStrokeWidth(gridStrokeWidthLight);
        paint.setColor(gridColorLight);
        drawGrid(canvas, rect);


        super.onDraw(canvas);
    }
}
