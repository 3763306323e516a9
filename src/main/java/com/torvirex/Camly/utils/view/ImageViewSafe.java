package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that survives drawing a bitmap recycled under it (the failed frame is skipped) and
 * remembers the drawable resource it shows (from android:src or setImageResource), which the
 * editor records as the icon of the tool that was tapped. 0 when none.
 */
public class ImageViewSafe extends AppCompatImageView {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private long drawableResId;

    public ImageViewSafe(Context context) {
        super(context);
    }

    public ImageViewSafe(Context context, AttributeSet attrs) {
        super(context, attrs);
        readSrc(attrs);
    }

    public ImageViewSafe(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readSrc(attrs);
    }

    private void readSrc(AttributeSet attrs) {
        if (attrs != null) {
            int src = attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
            if (src != 0) {
                drawableResId = src;
            }
        }
    }

    public long getDrawableResId() {
        return drawableResId;
    }

    @Override
    public void setImageResource(int resId) {
        drawableResId = resId;
        super.setImageResource(resId);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            // "trying to use a recycled bitmap": skip this frame
            e.printStackTrace();
        }
    }
}
