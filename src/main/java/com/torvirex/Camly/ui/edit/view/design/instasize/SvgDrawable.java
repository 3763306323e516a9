/*
 * A PictureDrawable that stretches an SVG picture from its document size to fill its bounds. It
 * can scale x and y by different amounts. Both setBounds overloads update a private copy of the
 * bounds that draw uses.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

public class SvgDrawable extends PictureDrawable {
    private float initialHeight;
    private float initialWidth;
    /**
     * Mirror of the drawable bounds. Both setBounds overloads keep it current.
     */
    private RectF bounds = new RectF();


    public SvgDrawable(Picture picture, float initialWidth, float initialHeight) {
        super(picture);
        setInitialSize(initialWidth, initialHeight);
    }

    /**
     * The copy shares the same Picture object as the source drawable.
     */
    public SvgDrawable(SvgDrawable svgDrawable) {
        super(svgDrawable.getPicture());
        setInitialSize(svgDrawable.initialWidth, svgDrawable.initialHeight);
    }

    public void setInitialSize(float initialWidth, float initialHeight) {
        this.initialHeight = initialHeight;
        this.initialWidth = initialWidth;
    }

    /**
     * Routes the Rect overload through the int overload, so the private bounds copy is updated
     * either way.
     */
    @Override
    public void setBounds(Rect bounds) {
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // With empty bounds or a zero initial size, the picture is drawn unscaled at the canvas
        // origin. Otherwise, a 100x50 document in 300x300 bounds scales by 3 horizontally and 6
        // vertically.
        if (bounds == null
                || bounds.width() == 0
                || bounds.height() == 0
                || initialWidth == 0
                || initialHeight == 0) {
        } else {
            canvas.translate(bounds.left, bounds.top);
            float currentWidth = bounds.width();
            float currentHeight = bounds.height();
            canvas.scale(currentWidth / initialWidth, currentHeight / initialHeight);
        }
        getPicture().draw(canvas);
        canvas.restore();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        super.setBounds(left, top, right, bottom);
    }

    /**
     * The float document size is truncated toward zero to give the intrinsic size.
     */
    @Override
    public int getIntrinsicWidth() {
        return (int)initialWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)initialHeight;
    }
}
