/*
 * An image view that spins its image about the view's center, one full turn per second, and keeps
 * itself redrawing about every 100 ms.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ProgressBarResizable extends AppCompatImageView {
    public ProgressBarResizable(Context context) {
        super(context);
    }

    public ProgressBarResizable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBarResizable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static final double DELAY = 1000.d;
    private static final long REDRAW_DELAY = 100;

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();

        Matrix matrix = new Matrix();

        // The angle comes from wall-clock time, so speed does not depend on frame rate. At a time
        // ending in 250 ms the image is turned 90 degrees.
        double progress = (double) (System.currentTimeMillis()*1.d % DELAY)/ DELAY;
        double angle = progress * 360.d;

        matrix.postRotate((float) angle, (float) w * 0.5f, (float) h * 0.5f);

        // The rotation is applied to the canvas before super.onDraw, so the image is drawn already
        // rotated.
        canvas.concat(matrix);

        try {
            if(getDrawable() != null) {
                if (getDrawable() instanceof BitmapDrawable) {
                    ((BitmapDrawable) getDrawable()).setAntiAlias(true);
                }
            }
            super.onDraw(canvas);
        }catch (Throwable e){
            e.printStackTrace();
        }

        // Each draw schedules an invalidate 100 ms later. The spin continues for as long as the
        // view keeps being drawn, and every frame creates a new Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
                refreshDrawableState();
            }
        }, REDRAW_DELAY);
    }
}
