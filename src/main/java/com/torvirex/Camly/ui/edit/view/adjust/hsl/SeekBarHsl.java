/*
 * Draws a seek bar by hand in place of the stock look: a grey track centred vertically, a lighter
 * fill drawable over the track, a short white divider marking the origin, and a thumb drawable
 * centred on the current progress. init sets sizes, colours and reusable rectangles once. onDraw
 * rebuilds every rectangle from the view size, padding and progress on each frame. isFromCenter
 * chooses whether the origin divider sits at the track's midpoint or at its left edge.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

public class SeekBarHsl extends AppCompatSeekBar {

    private Paint paint;
    private Drawable drawableThumb;
    private float progressDrawableHeight;
    private int progressDrawableColor;
    private Rect progressDrawableRect;
    private float centerDividerWidth; // ширина черты в центре
    private float centerDividerHeight; // высота полоски в центре
    private int centerDividerColor; // цвет полоски в центре контрола
    private Rect centerDrawable; // полоска в центре контрола
    /**
     * Span between the progress position and the divider's centre, refilled on every draw.
     */
    private Rect subProgressRect;
    /**
     * Painted over the grey track but under the divider and thumb; setSubProgressDrawable can
     * replace it.
     */
    private Drawable subProgressDrawable;


    /**
     * True puts the divider at the middle of the track; false leaves it on the track's left edge.
     */
    public boolean isFromCenter = true;

    public SeekBarHsl(Context context) {
        super(context);
        init();
    }

    public SeekBarHsl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarHsl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Clearing the stock background and progress drawable leaves only onDraw's own shapes visible;
     * the thumb offset of half the thumb width lets the thumb reach past the track ends.
     */
    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));

        drawableThumb = getResources().getDrawable(R.drawable.edit_tool_lights_progress_thumb);
        setThumbOffset(drawableThumb.getIntrinsicWidth() / 2);

        progressDrawableHeight = Utils.dpToPx(3, getContext());
        progressDrawableColor = Color.parseColor("#535353");
        progressDrawableRect = new Rect();

        centerDividerWidth = Utils.dpToPx(1, getContext());
        centerDividerHeight = Utils.dpToPx(9, getContext());
        centerDividerColor = Color.parseColor("#ffffff");
        centerDrawable = new Rect();

        subProgressDrawable = new ColorDrawable(Color.parseColor("#c1c1c1"));
        subProgressRect = new Rect();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Progress as a fraction of max, e.g. 30 of 100 gives 0.3; because the division is done in
     * double, a max of zero gives NaN or infinity rather than an exception.
     */
    public double getPercentage() {
        return 1.0 * getProgress() / getMax();
    }

    /**
     * super.onDraw is not called, so the default drawing is replaced entirely; the paint order is
     * track, fill drawable, divider, then thumb, each covering the one before.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            final int w = getWidth();
            final int h = getHeight();
            final int pl = getPaddingLeft();
            final int pr = getPaddingRight();
            progressDrawableRect.left = pl;
            progressDrawableRect.right = w - pr;
            // Centres the track vertically; e.g. height 48 and a thickness of 9 px give top 19 and
            // bottom 28.
            progressDrawableRect.top = (int)((h - progressDrawableHeight) / 2f);
            progressDrawableRect.bottom = (int)(progressDrawableRect.top + progressDrawableHeight);

            // Starting half a divider width left of the track's left edge centres the divider on
            // that edge. For example, a track spanning 10..290 with a 2 px divider gives 9..11;
            // with isFromCenter this shifts by 140 to 149..151, a centre X of 150.
            centerDrawable.left = (int)(progressDrawableRect.left - centerDividerWidth / 2);
            centerDrawable.top = (int) (progressDrawableRect.centerY() - centerDividerHeight / 2);
            centerDrawable.bottom = (int)(centerDrawable.top + centerDividerHeight);
            centerDrawable.right = (int)(centerDrawable.left + centerDividerWidth);

            if (isFromCenter) {
                int halfOfWidth = progressDrawableRect.width() / 2;
                centerDrawable.left += halfOfWidth;
                centerDrawable.right += halfOfWidth;
            }

            final int progressDrawableRectWidth = progressDrawableRect.width();
            // Maps progress to an x position with integer math, so getMax() must not be zero here
            // or this throws; e.g. a track width of 280 and progress 75 of 100 with left padding
            // 10 give 280*75/100+10 = 220.
            int progressPos = progressDrawableRectWidth * getProgress() / getMax() + pl;
            final int centerDrawableCenterX = centerDrawable.centerX();
            subProgressRect.top = progressDrawableRect.top;
            subProgressRect.bottom = progressDrawableRect.bottom;
            subProgressRect.left = Math.min(progressPos, centerDrawableCenterX);
            subProgressRect.right = Math.max(progressPos, centerDrawableCenterX);


            paint.setColor(progressDrawableColor);
            canvas.drawRect(progressDrawableRect, paint);

            // The fill drawable gets the full track bounds, so it covers the whole track whatever
            // the progress.
            subProgressDrawable.setBounds(progressDrawableRect);
            subProgressDrawable.draw(canvas);


            paint.setColor(centerDividerColor);
            canvas.drawRect(centerDrawable, paint);

            int positionY = progressDrawableRect.centerY();
            int positionX = progressPos;
            // The thumb is centred on progressPos and on the track's vertical centre, at its
            // intrinsic size.
            Rect thumbBound = new Rect();
            thumbBound.left = positionX - drawableThumb.getIntrinsicWidth() / 2;
            thumbBound.top = positionY - drawableThumb.getIntrinsicHeight() / 2;
            thumbBound.right = thumbBound.left + drawableThumb.getIntrinsicWidth();
            thumbBound.bottom = thumbBound.top + drawableThumb.getIntrinsicHeight();
            try {
                // Pushing the pressed state lets a state-list drawable pick its pressed image;
                // getCurrent returns that chosen image, or the drawable itself when it has no
                // states.
                drawableThumb.setState(this.isPressed() ? new int[] {android.R.attr.state_pressed} : new int[]{});
                Drawable current = drawableThumb.getCurrent();
                current.setBounds(thumbBound);
                current.draw(canvas);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes effect on the next draw; no invalidate is issued here.
     */
    public void setSubProgressDrawable(Drawable subProgressDrawable) {
        this.subProgressDrawable = subProgressDrawable;
    }
}
