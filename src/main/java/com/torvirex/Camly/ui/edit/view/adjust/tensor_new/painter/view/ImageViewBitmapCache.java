/*
 * Image view that draws itself into an offscreen ARGB bitmap the size of the view, lets subclasses
 * paint over that bitmap, then copies the bitmap to the screen. The bitmap is rebuilt on layout,
 * on attach and before each draw whenever the view size has changed, and it is recycled on detach.
 * When no bitmap is available, onDraw draws straight to the screen and the subclass hook is
 * skipped.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewBitmapCache extends AppCompatImageView {

    private Bitmap bitmapCache;
    private Canvas canvasCache;

    public ImageViewBitmapCache(Context context) {
        super(context);
        init(null);
    }

    public ImageViewBitmapCache(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ImageViewBitmapCache(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Called from the constructors of this class, before a subclass's own constructor body and
     * field initializers run. A subclass field that has an initializer would overwrite what this
     * hook stored.
     */
    protected void init(AttributeSet attrs) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        recreateBitmapIfNeeded();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        recreateBitmapIfNeeded();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycleBitmapCache();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            recreateBitmapIfNeeded();

            if (bitmapCache != null && !bitmapCache.isRecycled() && canvasCache != null) {
                // Clears the reused bitmap to transparent, so the previous frame does not show
                // through.
                bitmapCache.eraseColor(0);
                super.onDraw(canvasCache);

                // Subclasses draw here on top of the image already rendered into the cache.
                onDrawCacheBitmap(canvasCache);

                canvas.drawBitmap(bitmapCache, 0, 0, null);
            } else {
                super.onDraw(canvas);
            }
        } catch (Throwable e) {
        }
    }

    protected void onDrawCacheBitmap(Canvas canvasCache) {
    }

    /**
     * Cheap to call repeatedly. It does nothing before layout, when a size is 0, and nothing when
     * the cached bitmap already matches the view size.
     */
    private void recreateBitmapIfNeeded() {
        final int width = getWidth();
        final int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (bitmapCache != null && !bitmapCache.isRecycled() && bitmapCache.getHeight() == height && bitmapCache.getWidth() == width) {
            return;
        }
        recycleBitmapCache();
        try {
            // On OutOfMemoryError both fields stay null from the recycle above, so onDraw falls
            // back to direct drawing.
            bitmapCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvasCache = new Canvas(bitmapCache);
        } catch (OutOfMemoryError e) {
        }
    }

    private void recycleBitmapCache() {
        if (bitmapCache != null && !bitmapCache.isRecycled()) {
            bitmapCache.recycle();
        }
        // Nulling both references routes later draws to the fallback until a new bitmap is made.
        bitmapCache = null;
        canvasCache = null;
    }
}
