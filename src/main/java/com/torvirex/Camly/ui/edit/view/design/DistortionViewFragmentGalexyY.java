/*
 * Applies the distortion at the bitmap's own pixel size. It first covers the center with a black
 * view and resizes the GL surface to the bitmap's width and height with zero margins. After 500 ms
 * it reloads the image into GPUImage, and after 1000 ms it runs the base apply, restores the saved
 * layout values and removes the cover.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torvirex.Camly.R;

public class DistortionViewFragmentGalexyY extends DistortionViewFragment {

    public DistortionViewFragmentGalexyY(Context context) {
        super(context);
    }

    public DistortionViewFragmentGalexyY(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DistortionViewFragmentGalexyY(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onApplay() {
        // Reads activity.getBitmap() below, so it needs show() to have run with a loaded bitmap.
        activity.clearFingerMaskCache();
        final View view = new View(getContext());
        view.setBackgroundColor(Color.BLACK);

        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.size_center);
        // -1 is MATCH_PARENT, so the black cover fills the center area and hides the resize.
        frameLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));

        // Temporarily resize the GL view to the full bitmap size before applying
        Bitmap bitmap = activity.getBitmap();
        FrameLayout.LayoutParams layoputGl = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();

        // The original size and margins are copied into finals so the delayed task can restore
        // them.
        final int width = layoputGl.width;
        final int height = layoputGl.height;
        final int topMargin = layoputGl.topMargin;
        final int bottomMargin = layoputGl.bottomMargin;
        final int rightMargin = layoputGl.rightMargin;
        final int leftMargin = layoputGl.leftMargin;

        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();

        layoputGl.width = newWidth;
        layoputGl.height = newHeight;
        layoputGl.topMargin = 0;
        layoputGl.bottomMargin = 0;
        layoputGl.rightMargin = 0;
        layoputGl.leftMargin = 0;

        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();
        // Blocks taps during the two delayed steps.
        isClickable = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-sets the image after the resize so GPUImage renders at the new surface size.
                gpuImage.setImage(activity.getBitmap());
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The base apply, including its subscription or pro check, runs only after the
                // resized surface has had a second to settle.
                DistortionViewFragmentGalexyY.super.onApplay();

                ViewGroup.MarginLayoutParams layoputGl = (ViewGroup.MarginLayoutParams) glSurfaceView.getLayoutParams();
                layoputGl.width = width;
                layoputGl.height = height;
                layoputGl.topMargin = topMargin;
                layoputGl.bottomMargin = bottomMargin;
                layoputGl.rightMargin = rightMargin;
                layoputGl.leftMargin = leftMargin;

                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();


                frameLayout.removeView(view);
            }
        }, 1000);
    }
}
