/*
 * View that draws a grid through a GreedViewPainter, sized to the full canvas on each draw, and
 * lets callers change the grid density.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class GreedView extends View {

    private GreedViewPainter painter;
    private RectF rect = new RectF();

    public GreedView(Context context) {
        super(context);

        init();
    }

    public GreedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public GreedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        painter = new GreedViewPainter(getContext());
    }

    public int getIconResId() {
        return painter.getIconResId();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rect is refilled from the canvas size on every draw, so a resize needs no extra
        // handling here.
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        painter.onDraw(canvas, rect);

        super.onDraw(canvas);
    }

    public void switchSectionsCount() {
        painter.switchSectionsCount();
        // invalidate schedules a redraw so the new section count is painted.
        invalidate();
    }
}
