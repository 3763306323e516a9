/*
 * Flat horizontal bar that fills a share of its width with an accent color over a full-width
 * background color. setMax sets the scale, and setProgress stores the value and requests a redraw.
 * The progress write in setProgress and the read in onDraw both hold the view's monitor.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.R;

public class ProgressBar extends View {

    private Drawable drawableProgress;
    private Drawable drawableBackground;
    private int maxProgress;
    private int progress;

    public ProgressBar(Context context) {
        super(context);
        // Each constructor builds the same two color drawables from the app's resources; there is
        // no styled attribute for them.
        drawableProgress = new ColorDrawable(getResources().getColor(R.color.colorAccent));
        drawableBackground = new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark));
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        drawableProgress = new ColorDrawable(getResources().getColor(R.color.colorAccent));
        drawableBackground = new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark));
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawableProgress = new ColorDrawable(getResources().getColor(R.color.colorAccent));
        drawableBackground = new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark));
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        drawableProgress = new ColorDrawable(getResources().getColor(R.color.colorAccent));
        drawableBackground = new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            // With a max of 0 or less nothing is drawn, and the division below is skipped.
            if (maxProgress > 0) {
                drawableBackground.setBounds(0, 0, getWidth(), getHeight());
                // Multiplying before dividing keeps integer precision. Example: width 300,
                // progress 40 of 100 gives 300*40/100 = 120 px filled. Progress above max gives
                // bounds wider than the view.
                drawableProgress.setBounds(0, 0, getWidth() * progress / maxProgress, getHeight());
                drawableBackground.draw(canvas);
                drawableProgress.draw(canvas);
            }
        }
    }

    /**
     * Does not invalidate; the new scale shows on the next draw.
     */
    public void setMax(int max) {
        this.maxProgress = max;
    }

    public void setProgress(int progress) {
        synchronized (this) {
            this.progress = progress;
            invalidate();
        }
    }
}
