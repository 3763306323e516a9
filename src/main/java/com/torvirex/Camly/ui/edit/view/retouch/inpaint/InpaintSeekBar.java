/*
 * Provides a seek bar that records whether a finger is on it and draws its own track and thumb.
 * The track is a wedge-shaped band: the whole shape is filled faintly, then the part up to the
 * current progress is filled again more brightly. The thumb is a drawable centered on the progress
 * position, swapped for a selected version while touched. InpaintFragment reads isTouchedNow after
 * each dispatched event to decide whether to show the brush preview.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.torvirex.Camly.R;

public class InpaintSeekBar extends AppCompatSeekBar {

    /**
     * Rebuilt from scratch on each onDraw.
     */
    Path path = new Path();
    private Paint paint = new Paint ();
    private Drawable thumb;
    private Drawable thumbSelected;
    private boolean isTouchedNow = false;

    public InpaintSeekBar(Context context) {
        super(context);
        init();
    }

    public InpaintSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InpaintSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        thumb = getResources().getDrawable(R.drawable.ic_inpaint_seekbar_thumb);
        thumbSelected = getResources().getDrawable(R.drawable.ic_inpaint_seekbar_thumb_selected);

    }

    /**
     * Down and move set the flag, while up, cancel and outside clear it; getAction is compared
     * unmasked, so secondary-pointer actions match none of these and leave the flag unchanged.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {


        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isTouchedNow = true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            isTouchedNow = true;
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            isTouchedNow = false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            isTouchedNow = false;
        }

        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchedNow = false;
        }

        // The flag is set before super handles the event, so it is current when the parent view
        // reads it.
        return super.dispatchTouchEvent(event);
    }


    @Override
    public Drawable getThumb() {
        return super.getThumb();
    }

    public boolean isTouchedNow() {
        return isTouchedNow;
    }

    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            try {
                Drawable thumb = isTouchedNow ? thumbSelected : this.thumb;
                int thumbSelected;
                int thumbSelectedTop;
                int pStart = this.getPaddingLeft();
                int w = canvas.getWidth() - pStart - this.getPaddingRight();

                int h = canvas.getHeight();
                // Progress maps linearly onto the padded width: width 200, progress 50 of max 100
                // and left padding 10 give thumbPos 10 + 50 * 200 / 100 = 110.
                int thumbPos = pStart + this.getProgress() * w / this.getMax();

                float hCup = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,getContext().getResources().getDisplayMetrics());

                // The track is an 18 dp band centered vertically in the canvas.
                int y1 = (int) (h - hCup) / 2;
                int y2 = (int) (y1 + hCup);

                // triangle track narrowing towards the start
                path.reset();
                path.moveTo(pStart + w, y1);
                path.lineTo(pStart, (y1 + y2) / 2);
                path.lineTo(pStart + w, y2);
                path.close();

                // save and restore keep the clip below from limiting the thumb drawn afterwards.
                canvas.save();

                paint.setStyle(Paint.Style.FILL);

                // The full wedge gets alpha 0x80 white; the part from the start to the thumb is
                // then redrawn with alpha 0xC0 inside the clip, so progress shows as a brighter
                // segment.
                paint.setColor(0x80FFFFFF);
                canvas.drawPath(path, paint);

                paint.setColor(0xC0FFFFFF);
                canvas.clipRect(pStart, y1, thumbPos, y2);
                canvas.drawPath(path, paint);

                canvas.restore();

                // The thumb's intrinsic size is centered on thumbPos horizontally and on the
                // canvas middle vertically.
                thumbSelected = thumbPos - thumb.getIntrinsicWidth() / 2;
                thumbSelectedTop = h / 2 - thumb.getIntrinsicHeight() / 2;

                thumb.setBounds(thumbSelected, thumbSelectedTop, thumbSelected + thumb.getIntrinsicWidth(), thumbSelectedTop + thumb.getIntrinsicHeight());

                thumb.draw(canvas);


            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

}
