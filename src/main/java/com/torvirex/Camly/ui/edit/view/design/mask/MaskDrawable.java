/*
 * Drawable that paints a single color everywhere outside a shape and leaves the inside clear. The
 * shape's path is rebuilt on every setBounds through updatePath, which subclasses override to
 * change the shape. The inverse even-odd fill type is what turns the shape into a hole rather than
 * a filled area. Nothing is drawn until setBounds has run at least once.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class MaskDrawable extends Drawable {

    /**
     * Stays null until the first setBounds, and draw skips drawing while it is null.
     */
    private Path path = null;
    protected int color;
    private Paint paint = new Paint();

    /**
     * Creates the copy through the runtime class's no-argument constructor, so a subclass keeps
     * its shape, then copies the color and bounds. Setting the bounds also rebuilds the path. If
     * construction fails, the same instance is returned instead of a copy.
     */
    @Override
    protected MaskDrawable clone() {
        MaskDrawable instance = null;
        try {
            instance = getClass().newInstance();
        } catch (InstantiationException e) {
            return this;
        } catch (IllegalAccessException e) {
            return this;
        }
        instance.color = color;
        instance.setBounds(getBounds());
        return instance;
    }

    @Override
    public void draw(Canvas canvas) {
        if (path != null) {
            canvas.save();
            paint.setColor(color);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            canvas.drawPath(path, paint);
            canvas.restore();
        }
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    /**
     * Left empty. Transparency comes only from the alpha byte of the color passed to setColor.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    /**
     * A new path is built each time, so the old shape is dropped. The fill type is set after
     * updatePath, which means subclasses cannot override it by setting it on the path.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        path = new Path();
        updatePath(left, top, right, bottom, path);
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Default shape is the full bounds rectangle. Inverse filling it leaves the area outside the
     * bounds colored.
     */
    protected void updatePath(int left, int top, int right, int bottom, Path path) {
        path.addRect(new RectF(left, top, right, bottom), Path.Direction.CCW);
    }
}
