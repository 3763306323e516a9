/*
 * Draws a progress bar whose filled part is a horizontally scrolling row of bitmap tiles. While
 * the view is attached, a runnable reposts itself every 100 ms to invalidate the view. Each onDraw
 * takes the scroll offset from the wall clock, clips to the progress fraction of the width and
 * tiles the scaled bitmap across it. Below Honeycomb the base bar is not drawn; a rounded
 * background is painted instead and the clip is also rounded.
 */
package com.torvirex.Camly.ui.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

public class ProgressBarAnimated extends ProgressBar {

    private Drawable drawable;
    private float roundRadius;

    private int bgColor = Color.parseColor("#586678");
    private Paint paint = new Paint();
    private RectF rect = new RectF ();

    public ProgressBarAnimated(Context context) {
        super(context);
        init();
    }

    public ProgressBarAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBarAnimated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProgressBarAnimated(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later this view renders in software. The catch swallows any
                // failure here, so the paint and drawable below are still set up.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
        paint.setColor(bgColor);
        paint.setAntiAlias(true);

        // A 5 dp corner radius, used only by the pre-Honeycomb branch of onDraw.
        roundRadius = Utils.dpToPx(5, getContext());
        // onDraw casts this drawable to BitmapDrawable, so the resource must resolve to a bitmap
        // or drawing throws ClassCastException.
        drawable = getContext().getResources().getDrawable(R.drawable.share_progress_selector);
    }

    int x = 0;

    /**
     * Set on detach and read by the redraw loop started in onAttachedToWindow, which stops
     * rescheduling once it is true.
     */
    private boolean isDetached = false;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDetached = false;

        // redraw periodically to animate the stripes until detached
        new Runnable() {
            @Override
            public void run() {
                // The first run happens synchronously inside onAttachedToWindow. Later runs are
                // posted to the main looper 100 ms apart. The invalidate is posted before the flag
                // check, so one final redraw is requested after detaching.
                postInvalidate();
                if (isDetached){
                    return;
                }
                new Handler(Looper.getMainLooper()).postDelayed(this, 100);
            }
        }.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        isDetached = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.onDraw(canvas);
        }

        // Guards the progress/max division below against a zero max.
        if (getMax() == 0) return;

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        if (bitmap == null || bitmap.isRecycled()) return;

        int height = getHeight();
        int width = getWidth();
        // Integer scale fits the bitmap to the view height. Example: a 30 px view and a 10 px
        // bitmap give scale 3, so a 20 px wide bitmap becomes a 60 px tile. A bitmap taller than
        // the view gives scale 0 and a zero tile width, so nothing visible is tiled.
        int scale = height / bitmap.getHeight();
        int bitmapwidth = bitmap.getWidth() * scale;

        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(0, 0, bitmapwidth, height);
        final int speed = 50; // lower value for greater speed

        // The offset advances 1 px every 50 ms and wraps at the tile width. Example: a 60 px tile
        // cycles through offsets 0..59 every 3 seconds, and with the 100 ms redraw it moves 2 px
        // per frame.
        int x1 = ((bitmapwidth != 0) ? (int)((System.currentTimeMillis()/speed) % bitmapwidth) : 0);

        x1 = Math.max(0, Math.min(x1, bitmapwidth));

        // Filled width in pixels. Example: width 200, progress 30, max 100 gives 60.
        int drawW = (int) Math.round(width * 1.0 * getProgress() / getMax());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            canvas.clipRect(new Rect(0, 0, drawW, height));

            // SRC_IN keeps the tiles only where the base ProgressBar already painted pixels,
            // within the filled clip.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        } else {
            // The background rounded rectangle covers the whole view in bgColor. The clip then
            // intersects the filled width with the same rounded shape, so the tiles get rounded
            // corners.
            rect.set(0,  0,  getWidth(),  getHeight());
            canvas.drawRoundRect(rect,  roundRadius,  roundRadius,  paint);
            Path clipPath = new Path();
            clipPath.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);

            canvas.clipRect(new Rect(0, 0, drawW, height));
            canvas.clipPath(clipPath);
        }

        // Starting at -1 places one tile left of the offset to cover the gap [0, x1);
        // width/bitmapwidth + 1 more covers the right edge. Example: width 200, tile 60, offset 20
        // gives tile lefts -40, 20, 80, 140, 200.
        for (int xl = -1; xl < ((bitmapwidth != 0) ? (width / bitmapwidth) + 1 : 0); xl++) {
            dst.left = xl * bitmapwidth + x1;
            dst.right = dst.left + bitmapwidth;

            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

}
