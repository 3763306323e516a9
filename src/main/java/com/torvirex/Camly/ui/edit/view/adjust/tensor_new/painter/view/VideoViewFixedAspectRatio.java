/*
 * Video view that, once given an aspect ratio, measures itself to the largest box of that ratio
 * that fits in the space its parent offers. setAspectRatio only stores the ratio and does not
 * request layout, so the ratio is used from the next measure pass.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class VideoViewFixedAspectRatio extends VideoView {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public VideoViewFixedAspectRatio(Context context) {
        super(context);
    }

    public VideoViewFixedAspectRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoViewFixedAspectRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VideoViewFixedAspectRatio(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the specs are used, not their modes.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Both ratio fields start at 0. Until setAspectRatio gives a nonzero width, VideoView's
        // own sizing is used.
        if (mAspectRatioWidth == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Example, 1080x1920 offered at 16:9: 1080*9/16 = 607, which fits, so the result is
        // 1080x607. A height of 0 with a nonzero width gives zero height.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int finalWidth, finalHeight;
        // Too tall: the width comes from the full height instead. For 1000x400 at 16:9, 562 > 400,
        // so the result is 400*16/9 = 711 by 400.
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Call requestLayout afterwards if the view is already laid out and must resize now.
     */
    public void setAspectRatio(int width, int height) {
        mAspectRatioWidth = width;
        mAspectRatioHeight = height;
    }
}
