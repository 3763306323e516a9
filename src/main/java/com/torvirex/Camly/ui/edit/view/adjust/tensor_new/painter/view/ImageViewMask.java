/*
 * Image view that cuts its image to the shape of a mask drawable and can then recolor the visible
 * pixels with one tint. The mask and tint are read in init, which the parent constructor calls.
 * Both are applied in onDrawCacheBitmap, on the cached bitmap after the image has been drawn into
 * it.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.torvirex.camlycore.R;

public class ImageViewMask extends ImageViewBitmapCache {

    private Drawable maskDrawable;
    private int tintColor;
    /**
     * DST_IN keeps the pixels already drawn only where the mask is opaque, scaling their alpha by
     * the mask's alpha.
     */
    public static final PorterDuffXfermode XFERMODE_DST_IN = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    public ImageViewMask(Context context) {
        super(context);
    }

    public ImageViewMask(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewMask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs) {
        // Views built in code have no attributes, so they get no mask and a tint of 0.
        if (attrs == null) {
            return;
        }
        TypedArray attibutes = getContext().obtainStyledAttributes(attrs, R.styleable.ImageViewMask);
        maskDrawable = attibutes.getDrawable(0);
        tintColor = attibutes.getColor(1, 0);
        attibutes.recycle();
    }

    @Override
    protected void onDrawCacheBitmap(Canvas canvasCache) {
        // Only a BitmapDrawable exposes a Paint for the transfer mode, so other drawable types are
        // not applied as masks.
        if (maskDrawable instanceof BitmapDrawable) {
            maskDrawable.setBounds(0, 0, getWidth(), getHeight());
            Paint paint = ((BitmapDrawable) maskDrawable).getPaint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setXfermode(XFERMODE_DST_IN);
            maskDrawable.draw(canvasCache);
        }
        // 0 means no tint. SRC_IN fills only pixels that still have alpha, keeping the masked
        // shape.
        if (tintColor != 0) {
            canvasCache.drawColor(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Does not invalidate, so the new tint appears on the next redraw.
     */
    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
    }
}
