/*
 * Applies a zoom blur whose strength comes from the slider and whose center the user picks on the
 * GL view. A tap, or a long press followed by dragging, converts the touch point to normalized
 * bitmap coordinates and moves the filter center. isPointSetMode is shared by the gesture detector
 * and the touch listener; while it is set, drag events are not passed to the original touch
 * listener. updatePercentage lazily creates the filter and sets its blur size, and
 * applyFilterChild saves the percent and the center in a "zoom_blur" AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.paint.PaintViewController;
import com.torvirex.Camly.utils.gpufilters.GPUImageZoomBlurFilter;

public class ZoomBlurViewFragment extends BasePercentViewFragment {
    private GPUImageZoomBlurFilter filter;
    private boolean isPointSetMode = false;
    /**
     * Field initializers run after the super constructor, so getContext already returns the view's
     * context here.
     */
    private GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent event) {
            // Gestures are ignored while a paint mode is active, so painting never moves the blur
            // center.
            if (paintViewController.getMode() != PaintViewController.Mode.none)
                return;

            isPointSetMode = true;
            onSingleTapView(event);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            try {
                if (paintViewController.getMode() != PaintViewController.Mode.none)
                    return false;

                onSingleTapView(event);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    public ZoomBlurViewFragment(Context context) {
        super(context);
    }

    @Override
    protected void subscribeOriginalByLongTouch() {
    }

    public ZoomBlurViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void onSingleTapView(MotionEvent event) {
        try {
            // Divides the bitmap pixel point by the bitmap size to get 0..1 coordinates: a touch
            // mapping to (300, 200) on a 1200x800 bitmap gives (0.25, 0.25).
            PointF point = convertPointFromGlViewToBitmap(event.getX(), event.getY());
            Bitmap bitmapSrc = gpuImage.getBitmapSrc();
            onSingleTapOnGl(new PointF(point.x / bitmapSrc.getWidth(), point.y / bitmapSrc.getHeight()));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public ZoomBlurViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        AdjustAction adjustAction = new AdjustAction("zoom_blur", getSeekBar().getPercent(), getContext());
        // Stores the blur center in the hsl slot of the action's first effect, so the action
        // carries the point along with the percent.
        adjustAction.getFilter().getEffects().get(0).setHsl(new float[]{filter.getCenterX(), filter.getCenterY()});
        return adjustAction;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ZoomBlur";
    }

    @Override
    protected void init() {
        super.init();
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);

        setTitle(R.string.edit_tool_lights_zoom_blur);

        // A subscription is required only when the settings flag is true; it defaults to false.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_zoom_blur_paid", false))
            setPurchaseBySubscription(true);

        getGlSurfaceView().setOnTouchListener(new OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                // After a long press, moving the finger drags the blur center
                if (isPointSetMode) {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL ||
                            event.getAction() == MotionEvent.ACTION_OUTSIDE ||
                            event.getAction() == MotionEvent.ACTION_UP)
                        isPointSetMode = false;

                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        onSingleTapView(event);
                    }
                }


                // Every event reaches the detector, which is how a long press turns on
                // isPointSetMode.
                gestureDetector.setIsLongpressEnabled(true);
                gestureDetector.onTouchEvent(event);

                // ACTION_UP clears the flag above before this check, so the final up event still
                // reaches originalTouchListener.
                if (!isPointSetMode)
                return originalTouchListener.onTouch(view, event);
                else
                    return true;
            }
        });
    }

    @Override
    public void initMaskFilter() {
        super.initMaskFilter();
        paintViewController.hideMasksFilters();
    }

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created once, reinstalled on every call, then given the new blur size.
        if (filter == null)
            filter = new GPUImageZoomBlurFilter();

        gpuImage.setFilter(filter);
        filter.setBlurSize(percent);
    }

    protected void onSingleTapOnGl(PointF point) {
        Log.e("TAG", "point01 = (" + point.x + ";" + point.y + ")");
        this.filter.setCenterX(point.x);
        this.filter.setCenterY(point.y);
        // Redraws with the new center without changing the blur size.
        this.gpuImage.requestRender();
        return;
    }
}
