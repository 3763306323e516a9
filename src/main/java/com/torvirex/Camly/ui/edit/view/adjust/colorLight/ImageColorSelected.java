/*
 * Draws a colour swatch on top of whatever the image view itself draws. setColor and setSelected
 * both invalidate, so a change is repainted. onDraw paints a filled disc of the stored colour
 * inside the padding, and adds a white stroked ring at the outer edge only while selected.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * One colour circle of the colour panels: a disc of the colour; while selected, a ring around it.
 */
public class ImageColorSelected extends AppCompatImageView {
    /**
     * One paint serves both the ring and the disc, so each draw sets its style and colour before
     * use.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public ImageColorSelected(Context context) {
        super(context);
    }

    public ImageColorSelected(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageColorSelected(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // Sizes scale with the radius. In a 48 px square with no padding, radius 24 and ring 2.88
        // put the ring's stroke from 21.12 to 24 and the disc at radius 18.24, leaving a 2.88 gap
        // between them.
        float ring = radius * 0.12f;
        if (isSelected()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(ring);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius - ring / 2, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius - ring * 2, paint);
    }
}
