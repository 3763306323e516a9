package com.torvirex.Camly.utils.view;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * UIL target for an ImageView that may not be laid out yet: the image is decoded for the given
 * width and height (and scale type) instead of the view's current size. A size or scale type not
 * given (0 or null) falls back to the view's own.
 */
public class ImageViewAwareCenter extends ImageViewAware {

    private final int width;
    private final int height;
    private final ViewScaleType scaleType;

    public ImageViewAwareCenter(ImageView imageView) {
        this(imageView, 0, 0, null);
    }

    public ImageViewAwareCenter(ImageView imageView, int width, int height) {
        this(imageView, width, height, null);
    }

    public ImageViewAwareCenter(ImageView imageView, int width, int height, ViewScaleType scaleType) {
        super(imageView);
        this.width = width;
        this.height = height;
        this.scaleType = scaleType;
    }

    @Override
    public int getWidth() {
        return width > 0 ? width : super.getWidth();
    }

    @Override
    public int getHeight() {
        return height > 0 ? height : super.getHeight();
    }

    @Override
    public ViewScaleType getScaleType() {
        return scaleType != null ? scaleType : super.getScaleType();
    }
}
