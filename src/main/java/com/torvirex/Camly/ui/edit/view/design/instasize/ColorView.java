/*
 * Displays a colour swatch. Any ColorDrawable set as the background only records its colour. The
 * real background is always swapped for a dark selector drawable. onDraw then paints that colour
 * as a square, centred inside the padding. getBackgroundColor reads the colour from a
 * ColorDrawable on any API level.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlycore.R;

import java.lang.reflect.Field;

public class ColorView extends AppCompatImageView {


    /**
     * The swatch colour, kept apart from the background because the background is replaced.
     */
    private int color;
    private Paint paint = new Paint();
    private Rect rect = new Rect();
    /**
     * Screen size, used in onDraw to reject canvas sizes that match the whole display.
     */
    private Rect displaySize;

    public ColorView(Context context) {
        super(context);
        init(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Keeps the colour of a ColorDrawable background if one is still present, then installs the
     * selector background with 5dp padding on every side.
     */
    private void init(Context context, AttributeSet attrs){
        context.obtainStyledAttributes(attrs, R.styleable.ColorView).recycle();
        if (getBackground() instanceof ColorDrawable){
            color = getBackgroundColor((ColorDrawable) getBackground());
            Log.e("color set", ""+color);
        }
        paint.setColor(color);
        setBackgroundResource(com.torvirex.Camly.R.drawable.selector_dark_bg);
        int padding = (int) Utils.dpToPx(5f, getContext());
        setPadding(padding, padding, padding, padding);
        displaySize = Utils.getDisplaySize(getContext());
    }

    public int getColor(){
        return color;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width falls back in turn: canvas width below the display width, then the view width,
        // then the measured width, then the layout-param width. Each step applies only while the
        // value so far is not positive.
        int width = canvas.getWidth();
        if (width >= displaySize.width()) width = 0;
        if (width <= 0) width = getWidth();
        if (width <= 0) width = getMeasuredWidth();
        if (width <= 0 && getLayoutParams()!=null) width = getLayoutParams().width;

        int height = canvas.getHeight();
        if (height >= displaySize.height()) height = 0;
        if (height <= 0) height = getHeight();
        if (height <= 0) height = getMeasuredHeight();
        if (height <= 0 && getLayoutParams()!=null) height = getLayoutParams().height;


        // The square side is the smaller inner dimension, centred on both axes. For example,
        // 100x60 with padding 5 gives size 50, left 25 and top 5.
        int size = Math.min(width - getPaddingLeft() - getPaddingRight(), height - getPaddingTop() - getPaddingBottom());
        int left = (width - size)/2;
        int top = (height - size)/2;
        rect.set(left, top, left+size, top+size);
        paint.setColor(color);
        canvas.drawRect(rect, paint);
        Log.e("color", ""+ color);
        Log.e("Rect", ""+ rect);
        Log.e("tag  ", "");

    }


    /**
     * Takes the colour from a ColorDrawable. Any other drawable leaves the colour unchanged. In
     * both cases the selector drawable is shown instead.
     */
    @Override
    public void setBackground(Drawable background) {
        if (background instanceof ColorDrawable ) {
            color = getBackgroundColor((ColorDrawable) background);
            Log.e("color set", "" + color);
        }
        super.setBackgroundDrawable(getContext().getResources().getDrawable(com.torvirex.Camly.R.drawable.selector_dark_bg));
    }

    /**
     * Records the colour for the swatch and does not tint the background.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.color =color;
        Log.e("color set", "" + color);
        super.setBackgroundDrawable(getContext().getResources().getDrawable(com.torvirex.Camly.R.drawable.selector_dark_bg));
    }

    @Override
    @Deprecated
    public void setBackgroundDrawable(Drawable background) {
        if (background instanceof ColorDrawable){
            color = getBackgroundColor((ColorDrawable) background);
            Log.e("color set", ""+ color);
        }
        super.setBackgroundDrawable(getContext().getResources().getDrawable(com.torvirex.Camly.R.drawable.selector_dark_bg));
    }

    /**
     * On API 11 and later this uses getColor. On older versions it reads the drawable's internal
     * state fields through reflection and returns 0 if that fails.
     */
    public static int getBackgroundColor(ColorDrawable drawable){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            return drawable.getColor();
        } else {
            try {
                Field field = drawable.getClass().getDeclaredField("mState");
                field.setAccessible(true);
                Object state = field.get(drawable);
                field = state.getClass().getDeclaredField("mUseColor");
                field.setAccessible(true);
                return field.getInt(state);
            } catch (Exception e){
                e.printStackTrace();
            }
            return 0;
        }


    }
}
