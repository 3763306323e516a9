/*
 * Frame layout whose canvas is clipped to a rounded rectangle over its bounds, with a corner
 * radius of roundSize dp. onLayout rebuilds the path from the current size, and onDraw applies it
 * before drawing.
 */
package com.torvirex.Camly.utils.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torvirex.Camly.utils.Utils;

public class ClipFrameLayout extends FrameLayout {

    /**
     * Corner radius in dp, converted to pixels at each layout, so a change takes effect on the
     * next layout; subclasses may set it in init.
     */
    public float roundSize = 15.0f;
    private Path path = new Path();

    public ClipFrameLayout(Context context) {
        super(context);

        init();
    }

    public ClipFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ClipFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    protected void init() {
        // Layouts skip onDraw by default; without this the clip would never be applied.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        try {
            canvas.clipPath(path);
        } catch (Throwable e) {
            // clipping is optional; draw unclipped if it fails
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        float dip = Utils.dpToPx(roundSize, getContext());
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // Reset first so the path holds one rounded rectangle for the current size instead of
        // adding one per layout.
        path.reset();
        path.addRoundRect(rect, dip, dip, Path.Direction.CW);

        super.onLayout(changed, left, top, right, bottom);
    }
}
