/*
 * Draws a seek bar by hand: a two-color track split at the current progress, with a fixed drawable
 * thumb centered on that split. It also records whether a touch gesture is in progress, which
 * callers read through isTouchedNow. Each constructor runs init, so the paint and the thumb
 * drawable exist before the first onDraw.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.torvirex.Camly.R;

public class SeekBarCustom extends AppCompatSeekBar {

    private Paint paint = new Paint();
    private Drawable thumb;
    private boolean isTouchedNow = false;

    public SeekBarCustom(Context context) {
        super(context);
        init();
    }

    public SeekBarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        thumb = getResources().getDrawable(R.drawable.edit_lights_mask_ellipse_progressbar);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this){
        try {
            int halfThumbWidth = thumb.getIntrinsicWidth()/2;

            // Insetting both ends by half the thumb width keeps the whole thumb inside the view at
            // progress 0 and at max.
            int left = getPaddingLeft() + halfThumbWidth;
            int right = getPaddingRight() + halfThumbWidth;
            int centerW = canvas.getWidth() - left - right;
            int centerH = canvas.getHeight();

            // Example: canvas width 300, paddings 10, thumb width 40 give left 30 and centerW 240,
            // so progress 50 of 100 puts the thumb center at 150. If getMax() is 0 the integer
            // division throws, and the catch below skips the rest of the frame.
            int thumbPosition = (centerW * getProgress()) / getMax() + left;

            float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
            // The track is a 3dp band centered vertically, and the int cast drops fractions:
            // height 60 with a 9px band gives top 25 and bottom 34.
            float barTop = (int)(centerH - borderWidth) / 2;
            float barBottom = (int)(borderWidth + barTop);

            paint.setColor(0xFFC1C1C1);
            // The first color runs from the left inset to the thumb, and the second covers the
            // rest up to the right inset.
            canvas.drawRect(left, barTop, thumbPosition, barBottom, paint);

            paint.setColor(0xFF535353);
            canvas.drawRect(thumbPosition, barTop, centerW + left, barBottom, paint);

            int x = thumbPosition - thumb.getIntrinsicWidth()/2;
            int y = centerH / 2 - thumb.getIntrinsicHeight()/2;
            thumb.setBounds(x, y, x + thumb.getIntrinsicWidth(), y + thumb.getIntrinsicHeight());
            thumb.draw(canvas);
        }catch (Throwable e){
            e.printStackTrace();
        }}

    }

    @Override
    public Drawable getThumb() {
        return super.getThumb();
    }

    public boolean isTouchedNow() {
        return isTouchedNow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Other actions, such as secondary-pointer events, leave the flag as it was.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            isTouchedNow = true;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchedNow = false;
        }
        return super.dispatchTouchEvent(event);
    }
}
