/*
 * Edits hue, saturation and lightness per selected color through one GPUImageHslFilter, caching
 * the raw bar values rather than scaled shifts. Panel selection runs updateColor, which restores
 * the bars and triggers updateHsl through updatePercentage; bar moves run updateHsl directly.
 * updateHsl caches the current color, then scales every cached entry by the radii and passes it to
 * the filter under its position in the cache. applyFilterChild saves the cache as an "hsl" Filter,
 * scaling the same way.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.utils.gpufilters.GPUImageHslFilter;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

public class HslViewFragmentOld extends BasePercentViewFragment {

    private ColorSelectorPanel colorSelectorPanel;
    private SeekBarHsl seekBarHue;
    private SeekBarHsl seekBarSaturation;
    private SeekBarHsl seekBarLightness;

    private TextView hueTextView;
    private TextView saturationTextView;
    private TextView lightnessTextView;

    /**
     * Replaced by the panel's first color once the task posted in init runs, and by each later
     * selection.
     */
    private Integer color = Color.parseColor("#FEFF0000");
    /**
     * These radii scale the -1..1 bar values into real shifts. They are applied when pushing to
     * the filter and when saving, not when caching.
     */
    private float maxHueDiffRadius = 0.25581396f;
    private float maxSaturationDiffRadius = 0.29138166f;
    private float maxLightnessDiffRadius = 0.10396717f;
    /**
     * Cleared while updateColor moves the bars in code, so the shared listener does not run
     * updateHsl per bar.
     */
    private AtomicBoolean isSeekBarListenerEnabled = new AtomicBoolean(true);

    /**
     * Raw bar values for one color, each -1..1, plus the sensitivity they were stored with.
     */
    private class ColorCacheItem {
        float[] hslDiffs = new float[]{0, 0, 0};
        int color = 0;
        float sensitivity = 0.15f;

        public ColorCacheItem(int color, float[] hslDiffs, float sensitivity) {
            this.hslDiffs = hslDiffs;
            this.color = color;
            this.sensitivity = sensitivity;
        }
    }

    private GPUImageHslFilter filter;
    /**
     * Keyed by colorIndex; insertion order decides the index each color gets in setHslParams, and
     * re-putting a color keeps its place.
     */
    private LinkedHashMap<Integer, ColorCacheItem> cachedDiffs = new LinkedHashMap<>();

    public HslViewFragmentOld(Context context) {
        super(context);
    }

    public HslViewFragmentOld(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HslViewFragmentOld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gives 1 for the panel's first color and 0 for a color not in the list.
     */
    private int colorIndex(int color) {
        return colorSelectorPanel.getColors().indexOf(color) + 1;
    }

    private void onSeekBarUpdate(SeekBar seekBar, Integer multiple, Boolean isUpdated) {
        updateHsl();
    }

    private void updateColor() {
        // A color with no entry yet falls back to zero values, which centers every bar.
        ColorCacheItem value = cachedDiffs.get(colorIndex(this.color));
        float[] hslDiffs = value == null ? null : value.hslDiffs;
        hslDiffs = hslDiffs == null ? new float[]{0, 0, 0} : hslDiffs;

        // cached diffs are stored unscaled in range -1..1
        int hueProgress = (int) ((1.0f + hslDiffs[0]) / 2.0f * seekBarHue.getMax());
        // E.g. a cached saturation of -0.5 on a bar with max 100 gives (1 - 0.5) / 2 * 100 = 25.
        int satProgress = (int) ((1.0f + hslDiffs[1]) / 2.0f * seekBarSaturation.getMax());
        int lightProgress = (int) ((1.0f + hslDiffs[2]) / 2.0f * seekBarLightness.getMax());

        // Callbacks from these setProgress calls are skipped, so no update sees a mix of new and
        // old bars.
        isSeekBarListenerEnabled.set(false);
        seekBarHue.setProgress(hueProgress);
        seekBarSaturation.setProgress(satProgress);
        seekBarLightness.setProgress(lightProgress);
        isSeekBarListenerEnabled.set(true);
        // A stored color restores its own sensitivity; otherwise the panel default at the same +1
        // index is used.
        getSeekBar().setPercent(value != null ? value.sensitivity : colorSelectorPanel.getSensitivities()[colorIndex(color)]);
        // One updateHsl run with all bars already placed re-caches this color and redraws.
        updatePercentage((float) (getSeekBar().getPercent() * 1.0));
    }

    private void updateHsl() {

        // Created once, only after a source bitmap exists and is not recycled.
        if (filter == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageHslFilter();
            gpuImage.setFilter(filter);
        }

        // Nothing here runs, the cache write included, until the filter exists, so bar moves made
        // before then are not stored.
        if (filter != null) {

            // each value in range -1..1, 0 means no modification
            float hueDiff = (float) (seekBarHue.getPercentage() - 0.5) * 2.0f;
            float satDiff = (float) (seekBarSaturation.getPercentage() - 0.5) * 2.0f;
            float lightDiff = (float) (seekBarLightness.getPercentage() - 0.5) * 2.0f;
            float sensitivity = (float) getSeekBar().getPercent();

            float[] hslDiffs = new float[]{hueDiff, satDiff, lightDiff};

            // Raw values are cached; e.g. a hue bar at 75 percent stores 0.5.
            cachedDiffs.put(colorIndex(color), new ColorCacheItem(color, hslDiffs, sensitivity));

            float hueShift = hslDiffs[0] * maxHueDiffRadius;
            float satShift = hslDiffs[1] * maxSaturationDiffRadius;
            float lightShift = hslDiffs[2] * maxLightnessDiffRadius;
            // E.g. 0.5 * 0.25581396 ≈ 0.128 of a turn, shown as 46.05 degrees.
            float hueDegrees = hueShift * 360;

            hueTextView.setText(String.format("%.2f", hueDegrees));
            saturationTextView.setText(String.format("%.2f", satShift * 100 /* to percent */));
            lightnessTextView.setText(String.format("%.2f", lightShift * 100 /* to percent */));

            // i is the entry's position in insertion order, so the first color adjusted goes to
            // index 0 whatever its place in the panel.
            int i = 0;
            for (ColorCacheItem item : cachedDiffs.values()) {
                float[] components = item.hslDiffs;

                int intColor = item.color;
                float itemSensitivity = item.sensitivity;

                // Scaled here on every push because the cache holds raw values.
                float[] newComponents = new float[]{components[0] * maxHueDiffRadius, components[1] * maxSaturationDiffRadius,
                        components[2] * maxLightnessDiffRadius};
                // Sensitivity is passed as stored, with no extra factor.
                filter.setHslParams(intColor, newComponents, itemSensitivity, i++);

                Log.e("Colors", "color=" + Integer.toHexString(intColor) + "     hslDiffs=" + Arrays.toString(newComponents));
            }
            Log.e("Colors", ">>>>>>>>>>>>>");


            // Hue goes in as degrees, saturation and lightness as fractions, only for the current
            // color, to build each bar's gradient.
            float[] diffs = new float[]{hueDegrees, satShift, lightShift};
            Drawable hueGradientDrawable = GradientDrawableFactory.INSTANCE.createGradientHue(color, maxHueDiffRadius, diffs);
            Drawable saturationGradientDrawable = GradientDrawableFactory.INSTANCE.createGradientSaturation(color, maxSaturationDiffRadius, diffs);
            Drawable lightnessGradientDrawable = GradientDrawableFactory.INSTANCE.createGradientLightness(color, maxLightnessDiffRadius, diffs);

            seekBarHue.setSubProgressDrawable(hueGradientDrawable);
            seekBarSaturation.setSubProgressDrawable(saturationGradientDrawable);
            seekBarLightness.setSubProgressDrawable(lightnessGradientDrawable);

            seekBarHue.invalidate();
            seekBarSaturation.invalidate();
            seekBarLightness.invalidate();

            // Redraws the image with the updated parameters.
            gpuImage.requestRender();
        }
    }


    @Override
    protected void updatePercentage(float percent) {
        updateHsl();
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Saved form of the whole cache in insertion order, one Effect per adjusted color.
        Filter filter = new Filter();
        filter.setName("hsl");
        for (ColorCacheItem item : cachedDiffs.values()) {
            float[] components = item.hslDiffs;

            Effect effect = new Effect();
            effect.setType("hsl");
            // Integer.toHexString keeps the alpha byte and drops leading zeros.
            effect.setColor(Integer.toHexString(item.color));
            // Scaled with the same radii as in updateHsl, so saved shifts match what the filter
            // received.
            effect.setHsl(new float[]{components[0] * maxHueDiffRadius, components[1] * maxSaturationDiffRadius, components[2] * maxLightnessDiffRadius});
            // Each effect gets the sensitivity cached for its color.
            effect.setValue((double) item.sensitivity);
            filter.getEffects().add(effect);
        }
        return new AdjustAction(filter, getContext());
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_hsl;
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.HSL";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_hsl);
        // Starting sensitivity 0.15, the same as ColorCacheItem's default.
        getSeekBar().setPercent(0.15);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);

        if (InitDI.Companion.injectSettingsApp().getBoolean("is_hsl_paid", false)) {
            setPurchaseBySubscription(true);
        }

        colorSelectorPanel = findViewById(R.id.colorSelectorPanel);
        // Returning null satisfies the Kotlin function type; each selection loads that color's
        // state.
        colorSelectorPanel.setListener((color) -> {
            this.color = color;
            updateColor();
            return null;
        });

        seekBarHue = findViewById(R.id.seekBarHue);
        seekBarSaturation = findViewById(R.id.seekBarSaturation);
        seekBarLightness = findViewById(R.id.seekBarLightness);

        hueTextView = findViewById(R.id.HueTextView);
        saturationTextView = findViewById(R.id.SaturationTextView);
        lightnessTextView = findViewById(R.id.LightnessTextView);

        // Shared by all three bars, and it calls updateHsl only while the flag is set.
        SimpleSeekBar listener = new SimpleSeekBar(() -> {
            if (isSeekBarListenerEnabled.get()) {
                updateHsl();
            }
            return Unit.INSTANCE;
        });

        seekBarHue.setOnSeekBarChangeListener(listener);
        seekBarSaturation.setOnSeekBarChangeListener(listener);
        seekBarLightness.setOnSeekBarChangeListener(listener);

        // Posted to the current thread's looper, so it runs after init returns and then selects
        // the panel's first color.
        new Handler().post(() -> {
            color = colorSelectorPanel.getColors().get(0);
            updateColor();
        });

        // If the settings call or the cast throws, the sensitivity bar's container keeps its
        // visibility and the error is only printed.
        try {
            InitDI.Companion.injectSettingsApp().isFaceSubscription();
            ((ViewGroup) getSeekBar().getParent()).setVisibility(View.VISIBLE);
        } catch (Throwable e) {
           e.printStackTrace();
        }
    }

    @Override
    protected boolean isSaveMatrixSupport() {
        return false;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
    }
}
