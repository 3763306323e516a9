/*
 * Edits hue, saturation and lightness for one selected color at a time and keeps a cache of
 * adjustments per color. Picking a color runs updateColor, which loads that color's cached shifts
 * onto the three bars and then calls updatePercentage, which runs updateHsl. Moving any bar also
 * runs updateHsl. updateHsl writes the current bars into the cache, pushes every cached color into
 * its own GPUImageHSL2 slot of a filter group and re-renders. applyFilterChild turns the same
 * cache into a saved Filter with one Effect per color.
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
import com.torvirex.Camly.utils.gpufilters.GPUImageHSL2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

import kotlin.Unit;

public class HslViewFragment extends BasePercentViewFragment {

    private ColorSelectorPanel colorSelectorPanel;
    private SeekBarHsl seekBarHue;
    private SeekBarHsl seekBarSaturation;
    private SeekBarHsl seekBarLightness;

    private TextView hueTextView;
    private TextView saturationTextView;
    private TextView lightnessTextView;

    /**
     * Replaced by the panel's first color once the task posted in init runs, and by each later
     * panel selection.
     */
    private Integer color = Color.parseColor("#FEFF0000");

    /**
     * Largest shift a bar gives at either end, as a fraction of the component's full range; for
     * hue, 0.24 of a turn is 86.4 degrees.
     */
    private float maxHueDiffRadius = 0.24f;
    private float maxSaturationDiffRadius = 0.54f;
    private float maxLightnessDiffRadius = 0.31f;


    /**
     * Cleared while updateColor moves the bars in code, so the shared listener skips updateHsl for
     * each single bar move.
     */
    private AtomicBoolean isSeekBarListenerEnabled = new AtomicBoolean(true);

    /**
     * Adjustment remembered for one color: the color itself, its shifts and the sensitivity bar
     * value when it was stored.
     */
    private class ColorCacheItem {
        float[] hslDiffs = new float[]{0, 0, 0}; // hue/saturation/lightness shifts, already scaled by the max radius of each component
        int color = 0;
        float sensitivity = 0.15f;

        public ColorCacheItem(int color, float[] hslDiffs, float sensitivity) {
            this.hslDiffs = hslDiffs;
            this.color = color;
            this.sensitivity = sensitivity;
        }

        /**
         * Square root of the largest absolute shift, so it is 0 when all shifts are 0 and grows
         * fastest for small shifts; e.g. {0.12, -0.27, 0} gives sqrt(0.27) ≈ 0.52.
         */
        public float getSensitivityMultiple() {
            float multiple = (float) Math.pow(Math.max(Math.max(Math.abs(hslDiffs[0]), Math.abs(hslDiffs[1])), Math.abs(hslDiffs[2])), 0.5);
            return multiple;
        }
    }

    private GPUImageFilterGroup filter;
    /**
     * Keyed by colorIndex. LinkedHashMap keeps the order in which colors were first adjusted, and
     * a repeated put replaces the value without moving it.
     */
    private LinkedHashMap<Integer, ColorCacheItem> cachedDiffs = new LinkedHashMap<>();

    public HslViewFragment(Context context) {
        super(context);
    }

    public HslViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HslViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gives 1 for the panel's first color; a color not in the list has indexOf -1 and so gives 0.
     */
    private int colorIndex(int color) {
        return colorSelectorPanel.getColors().indexOf(color) + 1;
    }

    private void onSeekBarUpdate(SeekBar seekBar, Integer multiple, Boolean isUpdated) {
        updateHsl();
    }

    private void updateColor() {
        // A color with no cache entry yet falls back to zero shifts.
        ColorCacheItem value = cachedDiffs.get(colorIndex(this.color));
        float[] hslDiffs = value == null ? null : value.hslDiffs;
        hslDiffs = hslDiffs == null ? new float[]{0, 0, 0} : hslDiffs;

        // Dividing by the radius turns the shift back into -1..1, which is then mapped to
        // progress; e.g. hue 0.12 with max 100 gives (1 + 0.5) / 2 * 100 = 75, and zero shifts put
        // each bar at its middle.
        int hueProgress = (int) ((1.0f + hslDiffs[0] / maxHueDiffRadius) / 2.0f * seekBarHue.getMax());
        int satProgress = (int) ((1.0f + hslDiffs[1] / maxSaturationDiffRadius) / 2.0f * seekBarSaturation.getMax());
        int lightProgress = (int) ((1.0f + hslDiffs[2] / maxLightnessDiffRadius) / 2.0f * seekBarLightness.getMax());

        // Any listener callback raised by these setProgress calls is skipped, so no update runs
        // with a mix of new and old bar positions.
        isSeekBarListenerEnabled.set(false);
        seekBarHue.setProgress(hueProgress);
        seekBarSaturation.setProgress(satProgress);
        seekBarLightness.setProgress(lightProgress);
        isSeekBarListenerEnabled.set(true);
        // A stored color restores its own sensitivity; otherwise the panel's default for that
        // color is read at the same +1 index.
        getSeekBar().setPercent(value != null ? value.sensitivity : colorSelectorPanel.getSensitivities()[colorIndex(color)]);
        // Runs updateHsl once with all three bars already moved, which re-caches this color and
        // redraws.
        updatePercentage((float) (getSeekBar().getPercent() * 1.0));
    }

    private void updateHsl() {

        // The group is built only once, and only after a source bitmap exists and is not recycled;
        // until then filter stays null, but the cache and labels below are still updated.
        if (filter == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            // Seven HSL2 passes with zero shifts; each is later addressed by colorIndex, so a
            // color's slot is its panel position plus one.
            ArrayList<GPUImageFilter> filters = new ArrayList<>();
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filters.add(new GPUImageHSL2(0f, new float[] {0f, 0f, 0f}, 0f));
            filter = new GPUImageFilterGroup(filters);
            gpuImage.setFilter(filter);
        }

        // each value in range -1..1, 0 means no modification
        float hueDiff = (float)(seekBarHue.getPercentage() - 0.5) * 2.0f;
        float satDiff = (float)(seekBarSaturation.getPercentage() - 0.5) * 2.0f;
        float lightDiff = (float)(seekBarLightness.getPercentage() - 0.5) * 2.0f;
        float sensitivity = (float)getSeekBar().getPercent();

        float[] hslDiffs = new float[]{hueDiff, satDiff, lightDiff};
        // E.g. a hue bar at 75 percent gives hueDiff 0.5 and a stored hue shift of 0.5 * 0.24 =
        // 0.12.
        float[] scaledDiffs = new float[]{hslDiffs[0] * maxHueDiffRadius, hslDiffs[1] * maxSaturationDiffRadius, hslDiffs[2] * maxLightnessDiffRadius};

        // Stored before the filter check, so the adjustment is kept even while the group has not
        // been built.
        cachedDiffs.put(colorIndex(color), new ColorCacheItem(color, scaledDiffs, sensitivity));

        float hueShift = hueDiff * maxHueDiffRadius;
        float satShift = satDiff * maxSaturationDiffRadius;
        float lightShift = lightDiff * maxLightnessDiffRadius;
        // The shift is a fraction of a full turn; 0.12 shows as 43.20 degrees.
        float hueDegrees = hueShift * 360;

        hueTextView.setText(String.format("%.2f", hueDegrees));
        saturationTextView.setText(String.format("%.2f", satShift * 100 /* to percent */));
        lightnessTextView.setText(String.format("%.2f", lightShift * 100 /* to percent */));

        // Every cached color is written to its slot on each update, not only the current one, so
        // earlier colors stay applied.
        if (filter != null)
        for (ColorCacheItem item : cachedDiffs.values()) {
            float[] components = new float[3];
            // Only the hue of the cached color is used, converted from degrees to 0..1 as the
            // angle this slot targets; e.g. 120 degrees gives 0.333.
            Color.colorToHSV(item.color, components); /* range of components[0] is 0~360 */
            components[0] = components[0] / 360.0f;   /* convert to 0~1 */

            GPUImageHSL2 gpuImageHSL2 = (GPUImageHSL2) filter.getFilters().get(colorIndex(item.color));

            gpuImageHSL2.setAngle(components[0]);
            gpuImageHSL2.setColorTarget(item.hslDiffs);
            // Bar value times getSensitivityMultiple; with 0.15 and a largest shift of 0.27 this
            // is 0.15 * 0.52 ≈ 0.078, and with all shifts 0 it is 0.
            gpuImageHSL2.setSensitivity(item.sensitivity * item.getSensitivityMultiple());


            Log.e("Colors", "color=" + Integer.toHexString(item.color) + "     hslDiffs=" + Arrays.toString(item.hslDiffs));
        }
        Log.e("Colors", ">>>>>>>>>>>>>");


        // Hue goes in as degrees but saturation and lightness as fractions, and only for the
        // current color, to build the gradients drawn in each bar.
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

        // Asks the GPU image to redraw with the updated group.
        gpuImage.requestRender();
    }


    @Override
    protected void updatePercentage(float percent) {
        updateHsl();
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Builds the saved form from the whole cache in insertion order; the shifts are already
        // scaled, and the value is the same product sent to the shader in updateHsl.
        Filter filter = new Filter();
        filter.setName("hsl_2");
        for (ColorCacheItem item : cachedDiffs.values()) {
            Effect effect = new Effect();
            effect.setType("hsl_2");
            // Integer.toHexString keeps the alpha byte and drops leading zeros.
            effect.setColor(Integer.toHexString(item.color));
            effect.setHsl(item.hslDiffs);
            effect.setValue((double) item.sensitivity * item.getSensitivityMultiple());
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
        // Returning null satisfies the Kotlin function type of the listener; each selection loads
        // that color's state through updateColor.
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

        // One listener is shared by all three bars, and it only calls updateHsl while the flag is
        // set.
        SimpleSeekBar listener = new SimpleSeekBar(() -> {
            if (isSeekBarListenerEnabled.get()) {
                updateHsl();
            }
            return Unit.INSTANCE;
        });

        seekBarHue.setOnSeekBarChangeListener(listener);
        seekBarSaturation.setOnSeekBarChangeListener(listener);
        seekBarLightness.setOnSeekBarChangeListener(listener);

        // Posted to the current thread's looper, so it runs after init returns; it selects the
        // panel's first color and loads its state.
        new Handler().post(() -> {
            color = colorSelectorPanel.getColors().get(0);
            updateColor();
        });

        // If the settings call or the cast throws, the sensitivity bar's container keeps its
        // current visibility and the error is only printed.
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
