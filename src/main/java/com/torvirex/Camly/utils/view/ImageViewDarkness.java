/*
 * Darkens an image view by laying a translucent black colour filter over it, with the amount kept
 * in 0..1.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that can be dimmed: darkness 0 shows the image as is, 1 makes it black.
 */
public class ImageViewDarkness extends AppCompatImageView {

    private float darkness = 0f;

    public ImageViewDarkness(Context context) {
        super(context);
    }

    public ImageViewDarkness(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewDarkness(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDarkness(float darkness) {
        // Input out of range is clamped, so 1.5 acts as 1 and -0.2 acts as 0.
        this.darkness = Math.max(0f, Math.min(1f, darkness));
        if (this.darkness == 0f) {
            // At 0 the filter is removed rather than left in place as a clear one.
            clearColorFilter();
        } else {
            // SRC_ATOP tints only the image's own pixels. Darkness 0.5 gives alpha
            // Math.round(127.5) = 128.
            setColorFilter(Color.argb(Math.round(this.darkness * 255), 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public float getDarkness() {
        return darkness;
    }
}
