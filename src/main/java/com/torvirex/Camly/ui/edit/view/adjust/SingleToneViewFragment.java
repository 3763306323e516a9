/*
 * Lets the user pick one hue to keep by touching a hue gradient strip, with a coloured pin that
 * follows the finger, and sends the chosen hue to a GPU single-tone filter as a 0–1 fraction.
 * init() replaces the seek bar's siblings with the gradient strip and builds the pin, show()
 * attaches the pin to the edit screen's centre view, and onCancel() detaches it. The first bitmap
 * received picks a starting hue from the image's most saturated, brightest hue range. A help
 * overlay appears only once, tracked by a stored settings flag.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageSingleToneFilter;

public class SingleToneViewFragment extends BasePercentViewFragment {

    public static final String KEY_SINGLE_TONE_HELP_SHOWED = "SingleToneHelpShowed";

    private ImageView palette;
    private ImageView colorPin;
    private int statusbarHeight;
    private View helperView;
    private GPUImageSingleToneFilter filter;

    public SingleToneViewFragment(Context context) {
        super(context);
        initCurrent();
    }

    public SingleToneViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCurrent();
    }

    public SingleToneViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initCurrent();
    }

    /**
     * This runs after field initializers, so colorTouchListener is non-null here. It requires
     * palette to have been created by init() already.
     */
    private void initCurrent() {
        palette.setOnTouchListener(colorTouchListener);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Saves the seek bar fraction (0–1 of the hue circle) as the action value.
        return new AdjustAction("selectivecolor", getSeekBar().getPercent(), getContext());
    }

    /**
     * Maps the touch x into the gradient bitmap and samples the middle row, so only the horizontal
     * position matters. For example, with a 300 px view, 12 px padding on each side and a 360 px
     * bitmap, a touch at 150 gives (150−12)/276 × 360 = 180. Touches in the padding or outside the
     * strip fall outside (0, width) and change nothing. The listener returns true to consume every
     * event, so move events keep arriving during a drag.
     */
    private OnTouchListener colorTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            hideHelp();
            ImageView imageView = (ImageView) v;
            BitmapDrawable bdrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bitmap = bdrawable.getBitmap();
            float x = (event.getX() - v.getPaddingLeft()) / (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()) * bitmap.getWidth();
            if (x > 0 && x < bitmap.getWidth()) {
                int color = bitmap.getPixel((int) x, bitmap.getHeight() / 2);

                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // colorToHSV gives a hue in [0, 360), so the result is in [0, 1); 180° becomes
                // 0.5.
                float hue = hsv[0] / 360;
                getSeekBar().setPercent(hue);
                updatePercentage(hue);

                colorPin.setVisibility(View.VISIBLE);
                ((FrameLayout.LayoutParams) colorPin.getLayoutParams()).leftMargin = (int) event.getX() - palette.getPaddingLeft();

                int[] paletteViewPosition = new int[2];
                palette.getLocationInWindow(paletteViewPosition);
                ((FrameLayout.LayoutParams) colorPin.getLayoutParams()).topMargin = paletteViewPosition[1] - statusbarHeight - colorPin.getHeight() + palette.getPaddingTop() - (int) (Utils.dpToPx(45, getContext()));
                colorPin.setImageDrawable(new ColorDrawable(color));
                colorPin.invalidate();
                colorPin.getParent().requestLayout();
            }
            // The pin is shown only while a gesture is in progress. Releasing or cancelling hides
            // it, but the chosen hue stays.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
                colorPin.setVisibility(View.GONE);
            }
            return true;
        }
    };

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_single_tone);

        SettingsApp settings = InitDI.Companion.injectSettingsApp();
        // The flag is written as soon as the help view is added, so the help appears at most once
        // even if it is never touched.
        if (!settings.getBoolean(KEY_SINGLE_TONE_HELP_SHOWED, false)) {
            helperView = LayoutInflater.from(getContext()).inflate(R.layout.view_edit_tools_light_singletone_help, this, false);
            addView(helperView);

            settings.setBoolean(KEY_SINGLE_TONE_HELP_SHOWED, true);
        }

        statusbarHeight = Utils.getStatusBarHeight(getContext());

        FrameLayout parent = (FrameLayout) getSeekBar().getParent();
        colorPin = new ImageView(getContext());
        colorPin.setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2);
        colorPin.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        colorPin.setVisibility(View.GONE);
        // Every existing child of the seek bar's container is hidden, including the seek bar. The
        // gradient strip then becomes its only visible content, at toolbar height.
        for (int i = 0; i < parent.getChildCount(); i++)
            parent.getChildAt(i).setVisibility(GONE);

        palette = new ImageView(getContext());
        // The 12 dp padding set below is the same padding the touch mapping subtracts, so both
        // must change together.
        parent.addView(palette, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.edit_toolbar_height)));
        palette.setImageResource(R.drawable.edit_light_hsv_gradient);
        palette.setScaleType(ImageView.ScaleType.FIT_XY);
        int padding = (int) Utils.dpToPx(12, getContext());
        palette.setPadding(padding, padding, padding, padding);
        palette.setOnTouchListener(colorTouchListener);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            // Removes the pin that show() added to the centre view, so it does not stay on the
            // edit screen after the tool closes.
            Utils.getEditActivity(getContext()).getCenterView().removeView(colorPin);
        }
        hideHelp();
    }

    /**
     * Safe to call repeatedly: helperView is set to null after removal, so later calls do nothing.
     * Any error during removal is only logged.
     */
    private void hideHelp() {
        try {
            if (helperView != null) {
                SettingsApp settings = InitDI.Companion.injectSettingsApp();
                settings.setBoolean(KEY_SINGLE_TONE_HELP_SHOWED, true);

                removeView(helperView);
                helperView = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void show(EditActivity parent) {
        super.show(parent);
        addColorPin();
    }

    /**
     * Ensures the automatic hue is chosen once, from the first bitmap processed successfully. A
     * failed attempt leaves it false, so the next bitmap tries again.
     */
    private boolean isInitialToneSetted = false;
    @Override
    public void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        if (isInitialToneSetted) return;

        if (bitmap != null) {
            try {
                // Initial tone: the hue bucket with the largest saturation * value weight
                bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
                // 36 buckets of 10° each. Pixels are weighted by saturation × value, so greys
                // (saturation 0) and near-black pixels add almost nothing.
                float[] buckets = new float[36];
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    for (int y = 0; y < bitmap.getHeight(); y++) {
                        int color = bitmap.getPixel(x, y);
                        float[] hsv = new float[3];
                        Color.colorToHSV(color, hsv);
                        float hue = hsv[0];
                        float sat = hsv[1];
                        float val = hsv[2];
                        // The hue is below 360, so n is at most 35. For example, a hue of 125°
                        // gives floor(12.5) = 12.
                        int n = (int) Math.floor(hue / 360 * buckets.length);
                        buckets[n] += sat * val;
                    }
                }
                bitmap.recycle();
                int maxn = 0;
                float max = 0;
                for (int i = 0; i < buckets.length; i++) {
                    // The strict comparison keeps the lowest index on ties. If every bucket is 0,
                    // as in a fully grey image, maxn stays 0.
                    if (max < buckets[i]) {
                        max = buckets[i];
                        maxn = i;
                    }
                }
                double aMaxn = maxn;
                double aLength = buckets.length;
                double hue = aMaxn * 1d / aLength;
                double hueInterval = 1d / aLength;
                // Moves to the bucket centre. For example, maxn 12 gives 12/36 + 1/72 ≈ 0.347,
                // about 125°; maxn 0 gives 1/72 ≈ 0.014.
                hue = hue + hueInterval / 2;
                getSeekBar().setPercent(hue);
                updatePercentage((float) hue);
                isInitialToneSetted = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void addColorPin() {
        // The pin is 20×26 dp and anchored top-left, so the margins set in the touch listener are
        // its exact offset inside the centre view.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) Utils.dpToPx(20, getContext()), (int) Utils.dpToPx(26, getContext()));
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (Utils.getEditActivity(getContext()) instanceof EditActivity) {
            Utils.getEditActivity(getContext()).getCenterView().addView(colorPin, layoutParams);
        }
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.SingleTone";
    }

    @Override
    protected void updatePercentage(float percent) {
        // One filter instance is created lazily and reused for the life of the view. Each call
        // installs it again and updates only its angle.
        if (filter == null) {
            filter = new GPUImageSingleToneFilter();
        }
        gpuImage.setFilter(filter);
        filter.setAngle(percent);
    }
}
