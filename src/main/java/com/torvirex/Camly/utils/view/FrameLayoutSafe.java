/*
 * Frame layout that keeps a Throwable thrown while drawing itself or a child from escaping. draw,
 * dispatchDraw and drawChild each catch it and print its stack trace through sendException.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FrameLayoutSafe extends FrameLayout {

    public FrameLayoutSafe(Context context) {
        super(context);
    }

    public FrameLayoutSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutSafe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void sendException(Throwable e) {
        e.printStackTrace();
    }


    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        try {
            return super.drawChild(canvas, child, drawingTime);
        } catch (Throwable e) {
            sendException(e);
        }

        // Reached only after a child's draw threw; true is returned in place of the superclass
        // result.
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // Whatever super.draw had not yet drawn when it threw is skipped for that frame.
            super.draw(canvas);
        } catch (Throwable e) {
            sendException(e);
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable e) {
            sendException(e);
        }
    }
}
