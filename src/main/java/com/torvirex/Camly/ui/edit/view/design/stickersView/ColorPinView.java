/*
 * Draws a round color marker as three concentric circles: a translucent dark shadow, a white
 * border inside it, and a fill of the current color. The outer radius is half the smaller side of
 * the view, and the shadow and border rings are 1 dp and 2 dp wide.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.utils.Utils;

public class ColorPinView extends View {

    private Paint paint = new Paint();

    private int colorShadow = Color.argb(128, 0, 0, 0);
    private int colorBorder = Color.argb(255, 255, 255, 255);
    private int color = Color.argb(255, 0, 0, 0);

    private float radiusShadow;
    private float radiusBorder;

    public ColorPinView(Context context) {
        super(context);
        init();
    }

    public ColorPinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ColorPinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ColorPinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Ring widths are converted from dp to pixels once, so the marker looks the same on every
     * screen density.
     */
    private void init(){
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(colorShadow);

        radiusShadow = Utils.dpToPx(1f, getContext());
        radiusBorder = Utils.dpToPx(2f, getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w  = getWidth();
        float h  = getHeight();

        float cw = w*1f/2;
        float ch = h*1f/2;

        // In a 40 by 30 view the outer circle has radius 15, and each later circle is drawn over
        // the previous one, smaller by a ring width.
        float r = Math.min(cw, ch);

        paint.setColor(colorShadow);
        canvas.drawCircle(cw, ch, r, paint);
        r -= radiusShadow;


        paint.setColor(colorBorder);
        canvas.drawCircle(cw, ch, r, paint);
        r -= radiusBorder;

        paint.setColor(color);
        canvas.drawCircle(cw, ch, r, paint);
    }

    /**
     * Does not redraw; the caller must invalidate the view for the new color to appear.
     */
    public void setColor(int color) {
        this.color = color;
    }
}
