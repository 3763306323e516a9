package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame around the reorderable list. While a row is being removed it paints the row's
 * background in the gap the row leaves, until the rows below have slid up.
 */
public class ListViewItemBackground extends FrameLayout {
    private final Paint paint = new Paint();
    private final Rect rect = new Rect();
    private boolean visible = false;

    public ListViewItemBackground(Context context) {
        this(context, null);
    }

    public ListViewItemBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(0xff2a2a2a);
    }

    /** Shows the background where the given row of the list is. */
    public void showBackground(View row) {
        View list = (View) row.getParent();
        rect.set(list.getLeft() + row.getLeft(), list.getTop() + row.getTop(), list.getLeft() + row.getRight(), list.getTop() + row.getBottom());
        visible = true;
        invalidate();
    }

    public void hideBackground() {
        visible = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible)
            canvas.drawRect(rect, paint);
    }
}
