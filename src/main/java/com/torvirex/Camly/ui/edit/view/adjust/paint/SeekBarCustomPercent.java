/*
 * Draws the same hand-made seek bar as SeekBarCustom and exposes its position through
 * PercentScrollerInterface as a fraction of getMax(). setListener turns the platform seek bar
 * callbacks into PercentScroller.Listener calls, and setPercent and getPercent convert between
 * that fraction and integer progress. The multiply-index, item-count and from-zero setters accept
 * values and do nothing with them, and isFromZero always reports false.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.Camly.utils.view.PercentScrollerInterface;

public class SeekBarCustomPercent extends AppCompatSeekBar implements PercentScrollerInterface {

    private Paint paint = new Paint();
    private Drawable thumb;
    private boolean isTouchedNow = false;

    public SeekBarCustomPercent(Context context) {
        super(context);
        init();
    }

    public SeekBarCustomPercent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarCustomPercent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public boolean isFromZero() {
        return false;
    }
    @Override
    public void setListener(final PercentScroller.Listener listener) {
        // Passing null removes any listener that an earlier call installed.
        if (listener == null) {
            setOnSeekBarChangeListener(null);
        } else {
            setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for user drags and for programmatic changes alike, because fromUser is
                    // not checked or passed on.
                    listener.onPercentChanged(progress * 1.0f / seekBar.getMax());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    listener.onStartTouch();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    listener.onEndTouch();
                }
            });
        }
    }

    @Override
    public void setPercent(double p) {
        // Truncates toward zero: with max 100, 0.257 becomes progress 25, so getPercent then
        // returns 0.25 and not the value that was set.
        setProgress((int)(getMax() * p));
    }

    @Override
    public double getPercent() {
        // This is floating-point division, so with a max of 0 it gives NaN or infinity and does
        // not throw.
        return getProgress() * 1.0 / getMax();
    }

    @Override
    public void setMultiplyIndex(int i) {

    }

    @Override
    public void setCountItems(int i) {

    }

    @Override
    public void setFromZero(boolean zero) {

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

            int left = getPaddingLeft() + halfThumbWidth;
            int right = getPaddingRight() + halfThumbWidth;
            int centerW = canvas.getWidth() - left - right;
            int centerH = canvas.getHeight();

            // With padding and the thumb inset as in SeekBarCustom, progress maps linearly across
            // centerW. A max of 0 throws here and is swallowed by the catch below.
            int thumbPosition = (centerW * getProgress()) / getMax() + left;

            float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
            // The bar is a 3dp band centered vertically, and its top is truncated to whole pixels
            // before halving.
            float barTop = (int)(centerH - borderWidth) / 2;
            float barBottom = (int)(borderWidth + barTop);

            paint.setColor(0xFFC1C1C1);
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
        // Returns the base class thumb, not the drawable loaded in init that onDraw paints.
        return super.getThumb();
    }

    public boolean isTouchedNow() {
        return isTouchedNow;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Down or move sets the flag, while up, cancel or outside clears it. Any other action
        // leaves it unchanged.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            isTouchedNow = true;
        }
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchedNow = false;
        }
        return super.dispatchTouchEvent(event);
    }
}
