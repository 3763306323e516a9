/*
 * Draws a seek bar entirely in onDraw rather than through the platform drawables, which init makes
 * transparent. Each frame paints a track, a filled segment, a divider mark and the thumb, all
 * computed from the view size and padding. The filled segment runs between the divider and the
 * current progress position. With isFromCenter set, the fill grows left or right from the middle
 * of the track; otherwise it grows from the left end. The Rect fields are allocated once in init
 * and rewritten on every draw.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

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

public class CustomSeekBar extends AppCompatSeekBar {
    private Drawable drawableThumb;
    private float progressDrawableHeight;
    private int progressDrawableColor;
    private Rect progressDrawable;


    private float centerDividerWidth;
    private float centerDividerHeight;
    private int centerDividerColor;
    private Rect centerDrawable;

    private int subProgressColor;
    private Rect subProgressDrawable;

    private Paint paint;

    /**
     * When true, the divider sits at the track midpoint and the fill spans from there; when false,
     * the divider sits at the left edge. It is read on every onDraw, so a change shows at the next
     * redraw.
     */
    public boolean isFromCenter = true;

    public CustomSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors, so every instance gets the same thumb, sizes, colours and
     * paint before its first draw.
     */
    private void init() {
        setBackgroundColor(Color.TRANSPARENT);
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));

        drawableThumb = getResources().getDrawable(R.drawable.edit_tool_lights_progress_thumb);
        // A thumb offset of half the thumb width lets the thumb centre reach both ends of the
        // track.
        setThumbOffset(drawableThumb.getIntrinsicWidth() / 2);

        progressDrawableHeight = Utils.dpToPx(3, getContext());
        progressDrawableColor = Color.parseColor("#535353");
        progressDrawable = new Rect();

        centerDividerWidth = Utils.dpToPx(1, getContext());
        centerDividerHeight = Utils.dpToPx(9, getContext());
        centerDividerColor = Color.parseColor("#ffffff");
        centerDrawable = new Rect();

        subProgressColor = Color.parseColor("#c1c1c1");
        subProgressDrawable = new Rect();

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Multiplying by 1.0 forces floating-point division; for example, progress 30 with max 100
     * gives 0.3 instead of an integer 0.
     */
    public double getPercentage() {
        return getProgress() * 1.0 / getMax();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            // draw background
            final int width = getWidth();
            final int height = getHeight();
            final int paddingRight = getPaddingRight();
            final int paddingLeft = getPaddingLeft();

            progressDrawable.left = paddingLeft;
            progressDrawable.right = width - paddingRight;
            // Centres the track vertically; for example, a 40 px view with a 6 px track gives top
            // 17 and bottom 23.
            progressDrawable.top = (int) ((height - progressDrawableHeight) / 2);
            progressDrawable.bottom = (int) (progressDrawable.top + progressDrawableHeight);

            // draw center

            centerDrawable.left = (int) (progressDrawable.left - centerDividerWidth / 2);
            // The divider is centred on the track's left edge and on the track's vertical centre,
            // and is taller than the track so it sticks out above and below it.
            centerDrawable.top = (int) (progressDrawable.centerY() - centerDividerHeight / 2);
            centerDrawable.bottom = (int) (centerDrawable.top + centerDividerHeight);
            centerDrawable.right = (int) (centerDrawable.left + centerDividerWidth);

            // Shifting both edges by half the track width moves the divider from the left end to
            // the middle.
            if (isFromCenter) {
                int halfWeight = progressDrawable.width() / 2;
                centerDrawable.left += halfWeight;
                centerDrawable.right += halfWeight;
            }

            // Multiplying before dividing keeps integer precision. For example, a 200 px track at
            // progress 25 of 100 gives 50, and adding a left padding of 10 gives an x of 60.
            int progress = progressDrawable.width() * getProgress() / getMax();
            progress += paddingLeft;

            // draw subprogress
            int progressCenter = centerDrawable.centerX();
            subProgressDrawable.top = progressDrawable.top;
            subProgressDrawable.bottom = progressDrawable.bottom;
            // Using min and max keeps the fill rectangle valid on either side of the divider; for
            // example, with the divider at 110 and progress at 60, the fill spans 60 to 110.
            subProgressDrawable.left = Math.min(progress, progressCenter);
            subProgressDrawable.right = Math.max(progress, progressCenter);


            // The drawing order is track, then fill, then divider, so the divider stays visible on
            // top of the fill.
            paint.setColor(progressDrawableColor);
            canvas.drawRect(progressDrawable, paint);

            paint.setColor(subProgressColor);
            canvas.drawRect(subProgressDrawable, paint);

            paint.setColor(centerDividerColor);
            canvas.drawRect(centerDrawable, paint);


            // обозначаем прогрес
            int top = progressDrawable.centerY();
            Rect rect = new Rect();
            // The thumb bounds are centred on the progress x and on the track's vertical centre,
            // using the drawable's intrinsic size.
            rect.left = progress - drawableThumb.getIntrinsicWidth() / 2;
            rect.top = top - drawableThumb.getIntrinsicHeight() / 2;
            rect.right = rect.left + drawableThumb.getIntrinsicWidth();
            rect.bottom = rect.top + drawableThumb.getIntrinsicHeight();

            try {

                // set the proper state for the thumb drawable
                // NOTE - the default state has to be empty state array (not null)
                if (isPressed())
                    drawableThumb.setState(new int[]{android.R.attr.state_pressed});
                else
                    drawableThumb.setState(new int[]{});

                // getCurrent returns the drawable chosen for the state set just above, either
                // pressed or the empty state array, so a state-list thumb shows its pressed look.
                Drawable currentDrawable = drawableThumb.getCurrent();
                currentDrawable.setBounds(rect);
                currentDrawable.draw(canvas);
            } catch (Throwable t) {
                // Any failure while drawing the thumb is printed and swallowed, leaving the track,
                // fill and divider already drawn.
                t.printStackTrace();
            }
        }
    }
}
