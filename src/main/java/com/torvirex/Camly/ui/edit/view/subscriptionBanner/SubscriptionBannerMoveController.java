/*
 * Places a banner layout inside a container so that it sits near the shown image. The banner gets
 * 90% of the container width, is centred on the image and is lifted above the image's bottom edge
 * by an amount picked from the bitmap's aspect ratio, then clamped inside the container by dp
 * paddings. The image area comes from the GPUImage matrix when one is set, otherwise from the
 * ImageView drawable mapped by its image matrix. init stores the views and listens for container
 * layout changes. There, precise placement is tried first; if it fails, a fallback estimates the
 * image area by fitting the bitmap into the container, applies that and stops listening.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsView;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class SubscriptionBannerMoveController implements View.OnLayoutChangeListener {
    private GPUImage gpuImage;
    private ImageView imageView;
    private View centerLayout;
    private ViewGroup onlyProLayout;

    //padding
    private int paddingBottomInDp     = 15;
    private int paddingTopInDp        = 15;
    private int paddingLeftInDp       = 15;
    private int paddingRightInDp      = 15;

    /**
     * Returns the image's rectangle in container view coordinates, or null when neither an image
     * source nor a drawable is available.
     */
    private RectF getImageRect(){
        if (gpuImage != null) {
            // The points (0,0) and (1,1) are mapped through the matrix from UtilsView and taken as
            // the left-top and right-bottom corners.
            Matrix matrix = UtilsView.INSTANCE.matrixGlToView(gpuImage);
            float[] values;
            values = new float[]{0, 0, 1, 1};
            matrix.mapPoints(values);
            return new RectF(values[0], values[1], values[2], values[3]);
        } else if (imageView != null && imageView.getDrawable() != null) {
            Rect drawableBounds = imageView.getDrawable().getBounds();
            if (drawableBounds != null) {
                RectF rect = new RectF(drawableBounds);
                RectF newRect = new RectF(drawableBounds);
                // mapRect(dst, src) moves the drawable bounds into view coordinates, including the
                // ImageView's scaling and offset.
                imageView.getImageMatrix().mapRect(newRect, rect);
                return newRect;
            } else return null;
        }
        return null;
    }

    /**
     *
     * @param centerLayoutWidth set 0 if center layout is not inited
     * @param centerLayoutHeight set 0 if center layout is not inited
     * @return if can not change position returns false
     */
    private boolean updateViewPosition(int centerLayoutWidth, int centerLayoutHeight, boolean setLayout){
            RectF field;

            RectF imageRect = getImageRect();
            if (imageRect == null) return false;
            if (centerLayout == null) return false;
            if (onlyProLayout == null) return false;
            Context context = onlyProLayout.getContext();

            // Non-positive sizes, such as the -1 from the public overload, fall back to the
            // container's current size. A size still at zero means the container has no layout
            // yet, so nothing is placed.
            if (centerLayoutWidth <= 0) centerLayoutWidth = centerLayout.getWidth();
            if (centerLayoutHeight <= 0) centerLayoutHeight = centerLayout.getHeight();

            if (centerLayoutWidth <= 0) return false;
            if (centerLayoutHeight <= 0) return false;

            // The cast requires the banner's parent to be a FrameLayout. The object is altered in
            // place, so changes stay in it even when setLayout is false.
            FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) onlyProLayout.getLayoutParams());

            // Default is centred at 90% width: a container 1000 px wide gives a banner 900 px
            // wide, with all margins cleared.
            layoutParams.width  = (int) (centerLayoutWidth * 1f * 0.9f);
            layoutParams.gravity= Gravity.CENTER;
            layoutParams.topMargin    = 0;
            layoutParams.bottomMargin = 0;
            layoutParams.leftMargin   = 0;
            layoutParams.rightMargin  = 0;

            EditActivity editActivity = Utils.getEditActivity(context);
            // Without the activity's bitmap the banner stays at the centred default.
            if (editActivity == null || editActivity.getBitmap() == null) {
                //cant do that
            } else {
                Bitmap bitmap = editActivity.getBitmap();

                new RectF(0,0, bitmap.getWidth(), bitmap.getHeight());
                field = new RectF(0,0,centerLayoutWidth, centerLayoutHeight);

                // Gap from each image edge to the container edge, positive while the image lies
                // inside. Container height 1600 and image bottom 1400 give a bottom gap of -(1400
                // - 1600) = 200.
                RectF paddingRect = new RectF(
                        -(imageRect.left - field.left),
                        -(imageRect.top - field.top),
                        -(imageRect.right - field.right),
                        -(imageRect.bottom - field.bottom)
                ); //padding around the drawn image

                float biggestSize = Math.max(imageRect.width(), imageRect.height());
                float ratio = bitmap.getWidth() * 1f / bitmap.getHeight();
                // For ratios between 3:4 and 4:3 the margin is the gap plus 10% of the image's
                // longer side. A gap of 200 and an image of 900x1200 give 200 + 120 = 320.
                if (ratio >= 0.75f && ratio <= 4f / 3f) {
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    layoutParams.topMargin = 0;
                    float centerX = imageRect.centerX();
                    // Centres the banner on the image: image centre 500 and width 900 give a left
                    // margin of 50.
                    layoutParams.leftMargin = (int) (centerX - layoutParams.width / 2);
                    layoutParams.bottomMargin = (int) (paddingRect.bottom + biggestSize * 0.1f);
                }

                // Images narrower than 3:4 get 15% of the longer side instead.
                if (ratio < 0.75f) {
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    layoutParams.topMargin = 0;
                    float centerX = imageRect.centerX();
                    layoutParams.leftMargin = (int) (centerX - layoutParams.width / 2);
                    layoutParams.bottomMargin = (int) (paddingRect.bottom + biggestSize * 0.15f);
                }
                // For images wider than 4:3, subtracting half the banner height puts the banner's
                // vertical middle on the image's bottom edge.
                if (ratio > 4f / 3f) {
                    layoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    layoutParams.topMargin = 0;
                    float centerX = imageRect.centerX();
                    layoutParams.leftMargin = (int) (centerX - layoutParams.width / 2);
                    layoutParams.bottomMargin = (int) (paddingRect.bottom - onlyProLayout.getHeight() / 2);
                }

                // Bottom margin is held at no less than the bottom padding. It is then capped so
                // the banner's top stays the top padding below the container top, and that cap
                // wins when both cannot hold.
                layoutParams.bottomMargin = (int) Math.max(layoutParams.bottomMargin, Utils.dpToPx(paddingBottomInDp, context));
                layoutParams.bottomMargin = (int) Math.min(layoutParams.bottomMargin, field.height() - onlyProLayout.getHeight() - Utils.dpToPx(paddingTopInDp, context));

                // Same clamp across: at a density of 2, 15 dp is 30 px. A container 1000 wide with
                // a banner 900 wide allows 30..70, so a margin of 50 is kept.
                layoutParams.leftMargin = (int) Math.max(layoutParams.leftMargin, Utils.dpToPx(paddingLeftInDp, context));
                layoutParams.leftMargin = (int) Math.min(layoutParams.leftMargin, field.width() - layoutParams.width - Utils.dpToPx(paddingRightInDp, context));
            }

            // Only the public overload applies the result. Children and grandchildren, two levels
            // deep, are given the banner's width too.
            if (setLayout) {
                onlyProLayout.setLayoutParams(layoutParams);

                //update childs
                for (int i=0; i < onlyProLayout.getChildCount(); i++) {
                    View view = onlyProLayout.getChildAt(i);
                    view.getLayoutParams().width = layoutParams.width;
                    view.setLayoutParams(view.getLayoutParams());

                    if (view instanceof ViewGroup)
                        for (int j=0; j < ((ViewGroup) view).getChildCount(); j++) {
                            View grandchild = ((ViewGroup) view).getChildAt(j);
                            grandchild.getLayoutParams().width = layoutParams.width;
                            grandchild.setLayoutParams(grandchild.getLayoutParams());
                        }
                }
            }

            return true;
    }

    /**
     * Keeps whatever GPUImage was stored before, which getImageRect checks ahead of the ImageView.
     */
    public void init(ImageView imageView, ViewGroup centerLayout, ViewGroup onlyProLayout){
        init(gpuImage, imageView, centerLayout, onlyProLayout);
    }

    /**
     * Keeps the ImageView stored before.
     */
    public void init(GPUImage gpuImage, ViewGroup centerLayout, ViewGroup onlyProLayout){
        init(gpuImage, this.imageView, centerLayout, onlyProLayout);
    }

    public void init(GPUImage gpuImage, ImageView imageView, ViewGroup centerLayout, ViewGroup onlyProLayout){
        this.gpuImage = gpuImage;
        this.imageView = imageView;
        this.centerLayout = centerLayout;
        this.onlyProLayout = onlyProLayout;

        try {
            // Removing first stops a repeated init from registering this listener twice.
            centerLayout.removeOnLayoutChangeListener(this);
        }catch (Throwable e){e.printStackTrace();}

        centerLayout.addOnLayoutChangeListener(this);
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // New container size from the changed bounds.
        int width = right - left;
        int height = bottom - top;

        // On success the banner's params object has been changed in place but not applied here,
        // and the listener stays attached.
        if (updateViewPosition(width, height, false)) return;

        RectF inner;
        RectF bitmapRect;
        RectF outer;

        // The fallback runs once: the listener is detached before placing.
        centerLayout.removeOnLayoutChangeListener(this);

        FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) onlyProLayout.getLayoutParams());
        layoutParams.width  = (int) (width * 1f * 0.9f);
        layoutParams.gravity= Gravity.CENTER;

        EditActivity editActivity = Utils.getEditActivity(centerLayout);
        if (editActivity != null && editActivity.getBitmap() != null) {
            Bitmap bitmap = editActivity.getBitmap();

            bitmapRect = new RectF(0,0,bitmap.getWidth(), bitmap.getHeight());
            outer = new RectF(0,0,width, height);

            // The area taken as the bitmap's place in the container comes from Utils.getInnerRect;
            // the gaps are absolute distances to the container edges.
            inner = Utils.getInnerRect(outer, bitmapRect);

            RectF paddingRect = new RectF(
                    Math.abs(inner.left - outer.left),
                    Math.abs(inner.top - outer.top),
                    Math.abs(inner.right - outer.right),
                    Math.abs(inner.bottom - outer.bottom)
            );

            float biggestSize = Math.max(inner.width(), inner.height());
            float ratio = bitmap.getWidth() * 1f / bitmap.getHeight();
            // Same ratio bands as updateViewPosition, but centred on the container rather than the
            // image, with no padding clamp.
            if (ratio >= 0.75f && ratio <= 4f / 3f) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = (int)(paddingRect.bottom + biggestSize * 0.1f);
            }

            if (ratio < 0.75f) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = (int)(paddingRect.bottom + biggestSize * 0.15f);
            }
            if (ratio > 4f / 3f) {
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                layoutParams.topMargin = 0;
                // Uses the banner's current height, which is 0 if it has not been laid out yet.
                layoutParams.bottomMargin = (int)(paddingRect.bottom - onlyProLayout.getHeight() / 2);
            }
        }

        // Applied even without a bitmap, leaving the centred 90% width.
        onlyProLayout.setLayoutParams(layoutParams);

        //update childs
        for (int i=0; i < onlyProLayout.getChildCount(); i++) {
            View child = onlyProLayout.getChildAt(i);
            child.getLayoutParams().width = layoutParams.width;
            child.setLayoutParams(child.getLayoutParams());

            if (child instanceof ViewGroup)
                for (int j=0; j < ((ViewGroup) child).getChildCount(); j++) {
                    View grandchild = ((ViewGroup) child).getChildAt(j);
                    grandchild.getLayoutParams().width = layoutParams.width;
                    grandchild.setLayoutParams(grandchild.getLayoutParams());
                }
        }
    }

    /**
     * Only updateViewPosition reads these; new values take effect at the next placement.
     */
    public void setPaddingInDp(int paddingLeftInDp, int paddingTopInDp, int paddingRightInDp, int paddingBottomInDp){
        this.paddingBottomInDp = paddingBottomInDp;
        this.paddingTopInDp    = paddingTopInDp;
        this.paddingLeftInDp   = paddingLeftInDp;
        this.paddingRightInDp  = paddingRightInDp;
    }

    /**
     * -1 makes the placement use the container's current size, and the result is applied.
     */
    public void updateViewPosition(){
        updateViewPosition(-1, -1, true);
    }
}
