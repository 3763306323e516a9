package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose draw survives a failing drawable (for example a recycled bitmap): the error
 * is printed and the frame goes on without the image.
 */
public class ImageViewSafeDraw extends AppCompatImageView {

    public ImageViewSafeDraw(Context context) {
        super(context);
    }

    public ImageViewSafeDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
