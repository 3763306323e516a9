/*
 * Turns one stored Effect into a RenderScript filter run. createScript picks a branch by the
 * effect's type string, compared without regard to case, and converts the effect's value, colour,
 * hsl array or layer image into script parameters. It then runs the script from inAllocation into
 * outAllocation and returns that script. Many branches first build a helper texture: a small
 * blurred copy made by createBlurBitmap, whose darkness score from countAverageLight becomes a
 * light barrier; a 1x1 solid colour; a vignette bitmap; or a layer image loaded through
 * ImageLoader and reshaped by rotateTexture to fit inBitmap. The allocation for such a texture is
 * destroyed right after the run in each branch that returns a script, and load failures are raised
 * as OutOfMemoryError.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Float3;
import android.renderscript.Float4;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import com.valneria.android.filters.scripts.ScriptC_anaglifFilter;
import com.valneria.android.filters.scripts.ScriptC_blendColorBurnFilter;
import com.valneria.android.filters.scripts.ScriptC_blendColorDodgeFilter;
import com.valneria.android.filters.scripts.ScriptC_blendDarkenFilter;
import com.valneria.android.filters.scripts.ScriptC_blendHardLightFilter;
import com.valneria.android.filters.scripts.ScriptC_blendLightenFilter;
import com.valneria.android.filters.scripts.ScriptC_blendLinearBurnFilter3;
import com.valneria.android.filters.scripts.ScriptC_blendMultiplayFilter;
import com.valneria.android.filters.scripts.ScriptC_blendNormalFilter;
import com.valneria.android.filters.scripts.ScriptC_blendOverlayFilter;
import com.valneria.android.filters.scripts.ScriptC_blendScreenfilter;
import com.valneria.android.filters.scripts.ScriptC_brightnessfilter;
import com.valneria.android.filters.scripts.ScriptC_chroma;
import com.valneria.android.filters.scripts.ScriptC_chroma2;
import com.valneria.android.filters.scripts.ScriptC_clarityFilter;
import com.valneria.android.filters.scripts.ScriptC_colorLightShadowFilter;
import com.valneria.android.filters.scripts.ScriptC_contrastfilter;
import com.valneria.android.filters.scripts.ScriptC_exposurefilter;
import com.valneria.android.filters.scripts.ScriptC_gammafilter;
import com.valneria.android.filters.scripts.ScriptC_hdrFilter;
import com.valneria.android.filters.scripts.ScriptC_hightlightShadowFilter;
import com.valneria.android.filters.scripts.ScriptC_hsl_2_filter_;
import com.valneria.android.filters.scripts.ScriptC_hslfilter;
import com.valneria.android.filters.scripts.ScriptC_invertcolorfilter;
import com.valneria.android.filters.scripts.ScriptC_kuwahara;
import com.valneria.android.filters.scripts.ScriptC_mirrorfilter;
import com.valneria.android.filters.scripts.ScriptC_noiseReduction;
import com.valneria.android.filters.scripts.ScriptC_noisefilter5;
import com.valneria.android.filters.scripts.ScriptC_oldfilmfilter;
import com.valneria.android.filters.scripts.ScriptC_pixelizationBlendFilter18;
import com.valneria.android.filters.scripts.ScriptC_saturationfilter;
import com.valneria.android.filters.scripts.ScriptC_singletonefilter;
import com.valneria.android.filters.scripts.ScriptC_skewHorizontalDistortionFilter;
import com.valneria.android.filters.scripts.ScriptC_skewVerticalDistortionFilter;
import com.valneria.android.filters.scripts.ScriptC_skintone6;
import com.valneria.android.filters.scripts.ScriptC_tensorFilter;
import com.valneria.android.filters.scripts.ScriptC_whiteBalanceFilter;
import com.valneria.android.filters.scripts.ScriptC_whitetoothfilter;
import com.valneria.android.filters.scripts.ScriptC_zoomblurfilter2;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.ui.edit.view.adjust.VignetDrawable;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.ColorSelectorPanel;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkinTone;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.tormeren.BulgeDistortionFilter;
import com.tormeren.FishEyeDistortion;
import com.tormeren.SharpFilter;
import com.tormeren.ToneCurveFilter;
import com.tormeren.ToneCurveHCLFilter;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Holds only static helpers and no fields, so calls share no state beyond the RenderScript context
 * and allocations the caller passes in.
 */
public class ScriptCreator {
	

    /**
     * Reads every pixel with getPixel, averages (r+g+b)/3/255 over the image, and returns 1 minus
     * that mean plus 0.14, clamped to 0..1, so darker images score higher. Example: a mean of 0.5
     * gives 0.64, a mean of 0.9 gives 0.24, and a mean of 0.1 gives 1.04, which is clamped to 1. A
     * null bitmap returns 0. Callers pass the 100x100 blurred copy, which keeps the loop at 10,000
     * getPixel calls instead of one per full-size pixel.
     */
    private static double countAverageLight(Bitmap bitmap) {
        if(bitmap == null) return 0;
        double sumLight = 0;

        for(int w=0;w<bitmap.getWidth();w++)
            for(int h=0;h< bitmap.getHeight();h++){
                int pixel = bitmap.getPixel(w, h);
                // Multiplying by 1. turns the int channel sum into a double before the divisions,
                // so the per-pixel value keeps its fraction instead of being cut by integer
                // division.
                sumLight+= (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel))*1./3./255.;
            }

        final double percentLight = sumLight/(bitmap.getWidth()*bitmap.getHeight());
        return Math.min(Math.max(0, (1-percentLight)+0.14), 1);
    }

    /**
     * Scales base to exactly w by h, dropping its aspect ratio, blurs that copy with Blur.blur at
     * the given radius, and returns the blurred result. The scaled copy is recycled only when the
     * blur hands back a different bitmap, so an in-place result is not recycled out from under the
     * caller. Callers recycle the returned bitmap themselves once its allocation is destroyed.
     * Returns null for a null base or a null blur result.
     */
    private static Bitmap createBlurBitmap(Bitmap base, int w, int h, int radius){
        if(base == null) return null;
        // The filter flag is true, so the downscale interpolates between pixels rather than
        // picking single samples.
        Bitmap preparedBase = Bitmap.createScaledBitmap(base, w, h, true);
        Bitmap needSample = Blur.blur(preparedBase, radius);
        if(needSample != null && needSample != preparedBase) preparedBase.recycle();
        if(needSample == null) return null;
        return needSample;
    }

	/**
	 * Dispatches on effect.getType() through one long if-else chain, ignoring case. Each branch
	 * that returns a script has already run it from inAllocation into outAllocation, through
	 * invoke_filter or, for the plain blur, forEach, so the caller receives a script whose work is
	 * done. inBitmap supplies the sizes that scale radii and layer loads, and it is the base of
	 * the blurred helper textures that are blended against inAllocation. context is passed on to
	 * FilterStorage and VignetDrawable. Null comes back for unknown types and for branches whose
	 * required inputs are missing.
	 */
	public static Script createScript(Effect effect, Bitmap inBitmap, RenderScript rs, Allocation inAllocation, Allocation outAllocation, Context context) {
		// Adjusts one colour band. Slot 0 of the eight hslDiffs and hslNearColor pairs gets the
		// shift from effect.getHsl() and the selected colour, and slots 1 to 7 are set to zero
		// vectors.
		if("hsl".equalsIgnoreCase(effect.getType())){
			final float newSensitivity = effect.getValueFloat();
			final float[] hsl = effect.getHsl();
			// The hex colour is parsed as a long and then cast, so eight-digit ARGB strings above
			// Integer.MAX_VALUE (alpha 80 hex or more) still parse, and the cast keeps the low 32
			// bits. A null or non-hex string throws NumberFormatException.
			final int selectedColor = (int) Long.parseLong(effect.getColor(), 16);


			// When the effect stores no value, the sensitivity falls back to ColorSelectorPanel's
			// default for the selected colour; otherwise the stored float is used.
			final float sensitivity = effect.getValue() == null ? ColorSelectorPanel.Companion.getSensitivityByColor(selectedColor) : newSensitivity;

			// The starting contents are overwritten by colorToHSL, which writes the hue in degrees
			// (0..360) and the saturation and lightness in 0..1.
			final float[] selectedHsv = { 0f,1f,0.5f };
			ColorUtils.colorToHSL(selectedColor, selectedHsv);

			final ScriptC_hslfilter script = new ScriptC_hslfilter(rs);
			script.set_sensitivity(sensitivity);
			{
                script.set_hslDiffs0(new Float3(hsl[0], hsl[1], hsl[2]));
                script.set_hslDiffs1(new Float3(0, 0, 0));
                script.set_hslDiffs2(new Float3(0, 0, 0));
                script.set_hslDiffs3(new Float3(0, 0, 0));
                script.set_hslDiffs4(new Float3(0, 0, 0));
                script.set_hslDiffs5(new Float3(0, 0, 0));
                script.set_hslDiffs6(new Float3(0, 0, 0));
                script.set_hslDiffs7(new Float3(0, 0, 0));
            }
			{
                // The hue is divided by 360 so that all three components lie in 0..1; for example,
                // a hue of 90 degrees becomes 0.25.
                script.set_hslNearColor0(new Float3(selectedHsv[0]/360f, selectedHsv[1], selectedHsv[2]));

                script.set_hslNearColor1(new Float3(0, 0, 0));
                script.set_hslNearColor2(new Float3(0, 0, 0));
                script.set_hslNearColor3(new Float3(0, 0, 0));
                script.set_hslNearColor4(new Float3(0, 0, 0));
                script.set_hslNearColor5(new Float3(0, 0, 0));
                script.set_hslNearColor6(new Float3(0, 0, 0));
                script.set_hslNearColor7(new Float3(0, 0, 0));
            }

            // The script receives itself as the first argument along with both allocations, which
            // is how most ScriptC branches here start their run.
            script.invoke_filter(script, inAllocation, outAllocation);


			return script;
		} else if("hsl_2".equalsIgnoreCase(effect.getType())){
            final float newSensitivity = effect.getValueFloat();
            final float[] hslDiff = effect.getHsl();
            final int selectedColor = (int) Long.parseLong(effect.getColor(), 16);


            final float sensitivity = effect.getValue() == null ? ColorSelectorPanel.Companion.getSensitivityByColor(selectedColor) : newSensitivity;

            final float[] selectedHsv = { 0f,1f,0.5f };
            ColorUtils.colorToHSL(selectedColor, selectedHsv);
            final float angle = selectedHsv[0]/360f;
            final ScriptC_hsl_2_filter_ script = new ScriptC_hsl_2_filter_(rs);
            script.set_angleFrom(angle);
            script.set_hslDiffs(new Float3(hslDiff[0], hslDiff[1], hslDiff[2]));
            script.set_sensitivity(sensitivity);

            script.invoke_filter(script, inAllocation, outAllocation);

            return script;
        } else if("saturation".equalsIgnoreCase(effect.getType())){
			// The stored value is shifted by 1: -1 gives 0, 0 gives 1 and 1 gives 2.
			final float saturationGLData = (effect.getValueFloat() + 1f);

			final ScriptC_saturationfilter script = new ScriptC_saturationfilter(rs);
			script.set_saturationValue(saturationGLData);

			script.invoke_filter(script, inAllocation, outAllocation);

			return script;
		} else if("saturation_wide".equalsIgnoreCase(effect.getType())){
			final float saturationGLData = (effect.getValueFloat() + 1f);

			final ScriptC_saturationfilter script = new ScriptC_saturationfilter(rs);
			script.set_saturationValue(saturationGLData);

			script.invoke_filter(script, inAllocation, outAllocation);

			return script;
		} else if("chroma".equalsIgnoreCase(effect.getType())){
            // Needs at least two floats, with index 0 as the warm centre and index 1 as the cold
            // centre. A null or shorter array runs nothing and falls through to the final return
            // null.
            final float[] cw = effect.getHsl();
            if(cw == null || cw.length < 2) {
                //ignore
            } else {
                final ScriptC_chroma2 script = new ScriptC_chroma2(rs);
                script.set_centrePercentWarm(cw[0]);
                script.set_centrePercentCold(cw[1]);
                script.invoke_filter(script, inAllocation, outAllocation);
                return script;
            }
        } else if("chroma_cold".equalsIgnoreCase(effect.getType())){
            // Only the cold centre follows the value; the warm centre is pinned at 0.5.
            final float chroma = effect.getValueFloat();

            final ScriptC_chroma script = new ScriptC_chroma(rs);
            script.set_centrePercentCold(chroma);
            script.set_centrePercentWarm(0.5f);
            script.invoke_filter(script, inAllocation, outAllocation);
            return script;
        } else if("chroma_warm".equalsIgnoreCase(effect.getType())){
            // Mirror of chroma_cold: the warm centre follows the value and the cold centre is
            // pinned at 0.5.
            final float chroma = effect.getValueFloat();

            final ScriptC_chroma script = new ScriptC_chroma(rs);
            script.set_centrePercentCold(0.5f);
            script.set_centrePercentWarm(chroma);
            script.invoke_filter(script, inAllocation, outAllocation);
            return script;
        } else if("kuwahara".equalsIgnoreCase(effect.getType())){
            final float kuwaharaGLData = effect.getValueFloat();

            final ScriptC_kuwahara script = new ScriptC_kuwahara(rs);
            // inTexture is the same allocation that is passed as input, so the script can sample
            // neighbouring input pixels by position.
            script.set_inTexture(inAllocation);
            // The radius scales with the longer side: a value of 0.5 on a 4000-pixel side gives
            // 0.5*4000*0.004 = 8. The int cast truncates, so small values or small images give a
            // radius of 0.
            script.set_radius( (int) (kuwaharaGLData * Math.max(inBitmap.getWidth(), inBitmap.getHeight()) * 0.004) );

            script.invoke_filter(script, inAllocation, outAllocation);
            return script;
        } else if("tensorFilter".equalsIgnoreCase(effect.getType())){

            final float tensorFilterGLData = effect.getValueFloat();

            final ScriptC_tensorFilter script = new ScriptC_tensorFilter(rs);
            script.set_inTexture(inAllocation);
            // The radius is the value times the longer side, with no extra factor: a value of 0.01
            // on an 800-pixel image gives 8. A result that truncates to 0 or below is raised to 1
            // on the next step.
            int radius = (int) (tensorFilterGLData * Math.max(inBitmap.getWidth(), inBitmap.getHeight()));
            if(radius <= 0) radius = 1;
            script.set_radius( radius );

            script.invoke_filter(script, inAllocation, outAllocation);
            return script;
        } else if("saturation".equalsIgnoreCase(effect.getType())){
			final float saturationData = (effect.getValueFloat() + 1f);
			final ScriptC_saturationfilter script = new ScriptC_saturationfilter(rs);
			script.set_saturationValue(saturationData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("grayscale".equalsIgnoreCase(effect.getType())){
			// Saturation is fixed at 0, and the effect's value is not read.
			final ScriptC_saturationfilter script = new ScriptC_saturationfilter(rs);
			script.set_saturationValue(0f);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("brightness".equalsIgnoreCase(effect.getType())){
			// The value is scaled by 0.25 and then halved before it is set, so 1 becomes 0.125 and
			// -1 becomes -0.125.
			final float bright = 0.25f * effect.getValueFloat();
			final ScriptC_brightnessfilter script = new ScriptC_brightnessfilter(rs);
			script.set_brightnessValue(bright/2f);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("brightness2".equalsIgnoreCase(effect.getType())){
			// The value is scaled by 0.18 without halving, so the same value is a little stronger
			// here than in brightness (0.18 against 0.125).
			final float exp = 0.18f * effect.getValueFloat();
			final ScriptC_brightnessfilter script = new ScriptC_brightnessfilter(rs);
			script.set_brightnessValue(exp);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("gamma".equalsIgnoreCase(effect.getType())){
			// (value+1)/2 puts 0 at 0.5 and 1 at 1.0 before Utils.range receives it with the
			// bounds 0.35 and 1.65.
			final float gammaGLData = Utils.range((effect.getValueFloat() + 1f) / 2f, 0.35, 1.65);
			final ScriptC_gammafilter script = new ScriptC_gammafilter(rs);
			script.set_gammaValue(gammaGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("mirror".equalsIgnoreCase(effect.getType())){
			// Needs exactly four floats, in the order shiftX, shiftY, arrowX, arrowY. Any other
			// length runs nothing and falls through to return null.
			if(effect != null && effect.getHsl() != null && effect.getHsl().length == 4){
				final float[] mirrorGLData = effect.getHsl();
				final ScriptC_mirrorfilter script = new ScriptC_mirrorfilter(rs);
				script.set_shiftX(mirrorGLData[0]);
				script.set_shiftY(mirrorGLData[1]);
				script.set_arrowX(mirrorGLData[2]);
				script.set_arrowY(mirrorGLData[3]);
				script.invoke_filter(script, inAllocation, outAllocation);
				return script;
			}
		} else if("whitetooth".equalsIgnoreCase(effect.getType())){
			// The raw value is passed as the angle, with no scaling.
			final float angleGLData = effect.getValueFloat();
			final ScriptC_whitetoothfilter script = new ScriptC_whitetoothfilter(rs);
			script.set_angle(angleGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("contrast".equalsIgnoreCase(effect.getType())){
			// Maps the value linearly around 1.0: -1 gives 0.775, 0 gives 1.0 and 1 gives 1.225.
			final float contrastGLData = (((effect.getValueFloat() + 1f)/2f) * 0.45f - 0.225f) + 1.0f;
			final ScriptC_contrastfilter script = new ScriptC_contrastfilter(rs);
			script.set_contrastValue(contrastGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("contrast2".equalsIgnoreCase(effect.getType())){
			// Utils.range receives source bounds -1..1 and target bounds 0.7..1.3, a wider span
			// than the one used by contrast.
			final float contrastGLData = Utils.range(effect.getValueFloat(), -1.0, 1.0, 0.7, 1.3);
			final ScriptC_contrastfilter script = new ScriptC_contrastfilter(rs);
			script.set_contrastValue(contrastGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("exposure".equalsIgnoreCase(effect.getType())){
			// The raw value goes straight to the script, with no scaling.
			final float exposureGLData = effect.getValueFloat();
			final ScriptC_exposurefilter script = new ScriptC_exposurefilter(rs);
			script.set_exposureValue(exposureGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("singletone".equalsIgnoreCase(effect.getType())){
			// singletone and selectivecolor share this script and both pass the raw value as the
			// angle.
			final float sepiaGLData = effect.getValueFloat();
			final ScriptC_singletonefilter script = new ScriptC_singletonefilter(rs);
			script.set_angle(sepiaGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("selectivecolor".equalsIgnoreCase(effect.getType())){
			final float sepiaGLData = effect.getValueFloat();
			final ScriptC_singletonefilter script = new ScriptC_singletonefilter(rs);
			script.set_angle(sepiaGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("inversion".equalsIgnoreCase(effect.getType())){
			// The raw value is passed through unchanged.
			final float invertionData = effect.getValueFloat();
			final ScriptC_invertcolorfilter script = new ScriptC_invertcolorfilter(rs);
			script.set_invertionValue(invertionData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("fade".equalsIgnoreCase(effect.getType())){
			// Builds a three-point RGB curve whose black point is lifted to 64*value/255, while
			// (0.375, 0.375) and (1, 1) stay fixed. A value of 1 lifts black to about 0.251, and a
			// value of 0 leaves all three points on the diagonal.
			final float fadeGLData = effect.getValueFloat();
			final ArrayList<PointF> rgbCompositeControlPoints = new ArrayList<>();
            rgbCompositeControlPoints.add(new PointF(0.f, 64f * fadeGLData / 255f));
            rgbCompositeControlPoints.add(new PointF(0.375f, 0.375f));
            rgbCompositeControlPoints.add(new PointF(1.f, 1.f));

            final ToneCurveFilter script = new ToneCurveFilter(rs);
            script.setRgbCompositeControlPoints(rgbCompositeControlPoints);
            // The points are set first, then the curve texture is rebuilt, then the filter runs;
            // every tone-curve branch here follows that order.
            script.updateToneCurveTexture();

            script.invoke_filter(script, inAllocation, outAllocation);

			return script;
		} else if("blur".equalsIgnoreCase(effect.getType())){
			final float blurGLData = effect.getValueFloat();
			// A non-empty layer switches this branch to drawing that image over the input with the
			// normal-blend script, and blurGLData is then unused.
			if(!TextUtils.isEmpty(effect.getLayer())){
				Bitmap bitmap;
				String url = effect.getLayer();
				if(inBitmap != null && !inBitmap.isRecycled()){
                    // Loads synchronously and asks ImageLoader for a size matching inBitmap;
                    // without a usable inBitmap, the image loads at its own size.
                    bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(inBitmap.getWidth(), inBitmap.getHeight()));
                } else {
                    bitmap = ImageLoader.getInstance().loadImageSync(url);
                }

				if (bitmap == null || bitmap.isRecycled()) {
					// A missing or recycled image is raised as OutOfMemoryError, the same type
					// that the curve branches let through, so one catch of that type covers both
					// load and memory failures.
					throw new OutOfMemoryError("Unable to load texture from " + url);
				}
				final Allocation texture = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
				final ScriptC_blendNormalFilter script = new ScriptC_blendNormalFilter(rs);
				script.set_texture(texture);

				script.invoke_filter(script, inAllocation, outAllocation);

				// Only the allocation is destroyed after the run; the loaded bitmap is not
				// recycled here.
				texture.destroy();

				return script;
			} else {
				final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				// ScriptIntrinsicBlur accepts radii in (0, 25], and value*24+1 maps 0 to 1 and 1
				// to 25.
				script.setRadius( blurGLData * 24f + 1f);
				// The intrinsic reads its input through setInput and writes through forEach
				// instead of invoke_filter.
				script.setInput(inAllocation);
				script.forEach(outAllocation);
				return script;
			}
		} else if("pixelization".equalsIgnoreCase(effect.getType())){
			// Works only with a layer image; without one, nothing runs and null is returned.
			if(!TextUtils.isEmpty(effect.getLayer())){
				Bitmap bitmap;
				String url = effect.getLayer();
				if(inBitmap != null && !inBitmap.isRecycled()){
                    bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(inBitmap.getWidth(), inBitmap.getHeight()));
                } else {
                    bitmap = ImageLoader.getInstance().loadImageSync(url);
                }
				if (bitmap == null || bitmap.isRecycled()) {
					throw new OutOfMemoryError("Unable to load texture from " + url);
				}
				// The texture is built from the loaded layer at the size requested from
				// ImageLoader, then handed to the pixelization blend script.
				final Allocation texture = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

				final ScriptC_pixelizationBlendFilter18 script = new ScriptC_pixelizationBlendFilter18(rs);
				script.set_texture(texture);

				script.invoke_filter(script, inAllocation, outAllocation);

				texture.destroy();

				return script;
			} else {
				return null;
			}
		} else if("color_tone".equalsIgnoreCase(effect.getType())){
			// Tints by bending only the midpoint of each channel curve; the composite curve stays
			// on the diagonal.
			final float colorToneGLData = effect.getValueFloat();
			final int originalColor = (int) Long.parseLong(effect.getColor(), 16);

			final int red = Color.red(originalColor);
			final int green = Color.green(originalColor);
			final int blue = Color.blue(originalColor);

			PointF[] defaultCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};

			PointF[] rCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};
			PointF[] gCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};
			PointF[] bCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};

			// Each midpoint rises by 0.5*(channel/255)*(value*0.5). For colour ff0000 at value 1,
			// the red midpoint goes to 0.75 while green and blue stay at 0.5.
			rCurve[2] = new PointF(0.5f, (float) (0.5 + 0.5 * (red * 1.0/255.0) * (colorToneGLData * 0.5)));
			gCurve[2] = new PointF(0.5f, (float) (0.5 + 0.5 * (green * 1.0/255.0) * (colorToneGLData * 0.5) ));
			bCurve[2] = new PointF(0.5f, (float) (0.5 + 0.5 * (blue * 1.0/255.0) * (colorToneGLData * 0.5) ));


			ToneCurveFilter script = new ToneCurveFilter(rs);
			script.setRgbCompositeControlPoints(new ArrayList<>(Arrays.asList(defaultCurve)));
			script.setRedControlPoints(new ArrayList<>(Arrays.asList(rCurve)));
			script.setGreenControlPoints(new ArrayList<>(Arrays.asList(gCurve)));
			script.setBlueControlPoints(new ArrayList<>(Arrays.asList(bCurve)));
			script.updateToneCurveTexture();

			script.invoke_filter(script, inAllocation, outAllocation);

			return script;
		} else if("color_tone2".equalsIgnoreCase(effect.getType())){
			final float colorToneGLData = effect.getValueFloat();
			final int originalColor = (int) Long.parseLong(effect.getColor(), 16);

			final int red = Color.red(originalColor);
			final int green = Color.green(originalColor);
			final int blue = Color.blue(originalColor);

			PointF[] defaultCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};
			PointF[] rCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};
			PointF[] gCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};
			PointF[] bCurve = {new PointF(0f, 0f), new PointF(0.25f, 0.25f), new PointF(0.5f, 0.5f), new PointF(0.75f, 0.75f), new PointF(1f, 1f)};
			// Uses the same curves as color_tone without halving the value, so red 255 at value 1
			// moves the red midpoint to 1.0.
			rCurve[2] = new PointF(0.5f, (float) (0.5 + 0.5 * (red * 1.0/255.0) * colorToneGLData));
			gCurve[2] = new PointF(0.5f, (float) (0.5 + 0.5 * (green * 1.0/255.0) * colorToneGLData ));
			bCurve[2] = new PointF(0.5f, (float) (0.5 + 0.5 * (blue * 1.0/255.0) * colorToneGLData ));

			ToneCurveFilter script = new ToneCurveFilter(rs);
			script.setRgbCompositeControlPoints(new ArrayList<>(Arrays.asList(defaultCurve)));
			script.setRedControlPoints(new ArrayList<>(Arrays.asList(rCurve)));
			script.setGreenControlPoints(new ArrayList<>(Arrays.asList(gCurve)));
			script.setBlueControlPoints(new ArrayList<>(Arrays.asList(bCurve)));
			script.updateToneCurveTexture();

			script.invoke_filter(script, inAllocation, outAllocation);

			return script;
		} else if("skin_tone".equalsIgnoreCase(effect.getType())){
			final float skinForce = effect.getValueFloat();
			final int color = (int) Long.parseLong(effect.getColor(), 16);

			final ScriptC_skintone6 script = new ScriptC_skintone6(rs);
			script.set_blendForce(skinForce);
			// The blend colour comes from the effect's colour, with alpha fixed at 1, and
			// blendForce takes the raw value.
			script.set_blendColor(new Float4(Color.red(color) * 1f / 256f, Color.green(color) * 1f / 256f, Color.blue(color) * 1f / 256f, 1f));

            // The search colour is a fixed constant converted to HSL, not the effect's colour.
            final float[] hsl = GPUImageSkinTone.Companion.colorToHsl(Color.parseColor("#fe7200"));
            script.set_hslSearchColor(new Float3(hsl[0],hsl[1],hsl[2]));
            // The search sensitivity defaults to 0.2 when the effect stores none.
            script.set_hslSearchSensitivity(effect.getSensitivity() == null ? 0.2f : effect.getSensitivity().floatValue());
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("curves".equalsIgnoreCase(effect.getType())){
			try {
				// The effect's acv name is resolved to a file through FilterStorage. A null file,
				// or any failure other than OutOfMemoryError, falls through to return null.
				File filterFile = FilterStorage.getFilterFile(effect.getAcv(), context);
				if(filterFile != null){
					final ToneCurveFilter script = new ToneCurveFilter(rs);
					script.setFromCurveFileInputStream(new FileInputStream(filterFile));
					script.updateToneCurveTexture();
                    script.invoke_filter(script, inAllocation, outAllocation);
					return script;
				}
			}catch (java.lang.OutOfMemoryError e){
                // OutOfMemoryError is rethrown here so that the broader Throwable catch below
                // cannot swallow it.
                throw e;
            }catch (Throwable e){
                // Other failures, such as FileNotFoundException from the stream, are only printed,
                // and the method then returns null.
                e.printStackTrace();//ignore
            }
		}  else if("curves_hcl".equalsIgnoreCase(effect.getType())){
            try {
                // Uses the same file lookup and error handling as curves, but with the HCL
                // tone-curve filter.
                File filterFile = FilterStorage.getFilterFile(effect.getAcv(), context);
                if(filterFile != null){
                    final ToneCurveHCLFilter script = new ToneCurveHCLFilter(rs);
                    script.setFromCurveFileInputStream(new FileInputStream(filterFile));
                    script.updateToneCurveTexture();
                    script.invoke_filter(script, inAllocation, outAllocation);
                    return script;
                }
            }catch (java.lang.OutOfMemoryError e){
                throw e;
            }catch (Throwable e){
                e.printStackTrace();//ignore
            }
        }  else if("sharpness".equalsIgnoreCase(effect.getType())){
            float val = effect.getValueFloat();
            // The value is scaled by 1.6, so 1 gives a sharpness of 1.6.
            val = val*1.6f;
            SharpFilter script = new SharpFilter(rs);
            script.setSharp(val);
            script.invoke_filter(script, inAllocation, outAllocation);
            return script;
        }  else if("sharpness2".equalsIgnoreCase(effect.getType())){
            float val = effect.getValueFloat();
            // The value is scaled by 0.48, so 1 gives 0.48, under a third of the sharpness
            // branch's strength.
            val = val*0.48f;
            SharpFilter script = new SharpFilter(rs);
            script.setSharp(val);
            script.invoke_filter(script, inAllocation, outAllocation);
            return script;
        } else if("blend".equalsIgnoreCase(effect.getType())){
			Bitmap bitmap;
			String url = "file://" + FilterStorage.getFilterFile(effect.getLayer(), context).getAbsolutePath();
			if (effect.getLayer() != null && effect.getLayer().startsWith("file:/")) {
				url = effect.getLayer();
			}
            if(inBitmap != null && !inBitmap.isRecycled()){
                bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(inBitmap.getWidth(), inBitmap.getHeight()));
            } else {
                bitmap = ImageLoader.getInstance().loadImageSync(url);
            }
			if (bitmap != null && !bitmap.isRecycled()) {
                // Fits the texture to the input. Rotation and the horizontal flip come from the
                // effect, the vertical flip is applied when isLayerFlipVertical is false, and then
                // the image is cropped or tiled according to isCropable and contentMode.
                bitmap = rotateTexture(bitmap, effect.getLayerRotation(), effect.isLayerFlipHorizontal(), !effect.isLayerFlipVertical(), effect.isCropable(), inBitmap, effect.getContentMode());

                if (bitmap == null || bitmap.isRecycled()) {
                    throw new OutOfMemoryError("Unable to load texture from " + url);
                }

                final Allocation texture = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

				// The mode string picks one of ten blend scripts. Each sets the texture, runs,
				// destroys the texture allocation and returns. An unmatched mode falls through to
				// return null.
				if("screen".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendScreenfilter script = new ScriptC_blendScreenfilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("multiply".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendMultiplayFilter script = new ScriptC_blendMultiplayFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("overlay".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendOverlayFilter script = new ScriptC_blendOverlayFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("darken".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendDarkenFilter script = new ScriptC_blendDarkenFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("lighten".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendLightenFilter script = new ScriptC_blendLightenFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("normal".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendNormalFilter script = new ScriptC_blendNormalFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("colorburn".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendColorBurnFilter script = new ScriptC_blendColorBurnFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("colordodge".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendColorDodgeFilter script = new ScriptC_blendColorDodgeFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("hardlight".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendHardLightFilter script = new ScriptC_blendHardLightFilter(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}  else if("linearburn".equalsIgnoreCase(effect.getMode())){
					final ScriptC_blendLinearBurnFilter3 script = new ScriptC_blendLinearBurnFilter3(rs);
					script.set_texture(texture);
					script.invoke_filter(script, inAllocation, outAllocation);

					texture.destroy();

					return script;
				}
			} else {
				// A layer that failed to load before rotation is reported the same way as one that
				// failed after it.
				throw new OutOfMemoryError("Unable to load texture from " + url);
			}
		} else if("vignette".equalsIgnoreCase(effect.getType())){
			// The vignette strength is 255*|value|, so -0.4 and 0.4 both give 102 and the sign is
			// dropped. A null vignette bitmap falls through to return null.
			final Bitmap vignetBitmap = VignetDrawable.createVignetBitmap(inBitmap, (int) (255f * Math.abs(effect.getValueFloat())), context);
			if(vignetBitmap != null){
				final Allocation vignet = Allocation.createFromBitmap(rs, vignetBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

				final ScriptC_blendOverlayFilter script = new ScriptC_blendOverlayFilter(rs);
				script.set_texture(vignet);
				script.invoke_filter(script, inAllocation, outAllocation);

				vignet.destroy();

				// Both the allocation and the vignette bitmap are released only after the run,
				// because the script reads the texture during invoke_filter.
				vignetBitmap.recycle();
				return script;
			}
		} else if("noise".equalsIgnoreCase(effect.getType())){
			// Uses the absolute value times 0.41, so either -1 or 1 gives 0.41.
			final float noiseValue = (float) (Math.abs(effect.getValueFloat()) * 0.41);
			final ScriptC_noisefilter5 script = new ScriptC_noisefilter5(rs);
			script.set_noiseValue(noiseValue);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("warmth".equalsIgnoreCase(effect.getType())){
			// Maps -1..1 to 3750..6250. Above 5000 the offset is quadrupled, so value 1 reaches
			// 10000.
			float temps = (((effect.getValueFloat() + 1f)/2f) * 2500f - 1250f) + 5000f;
			if(temps > 5000) temps += (temps - 5000f) * 3f;
			// The cold side gets the larger multiplier: value -1 gives (3750-5000)*0.0004 = -0.5,
			// value 1 gives (10000-5000)*0.00006 = 0.3, and value 0 gives 0. Tint is always 0
			// here.
			final double tempsMult = temps < 5000 ? 0.0004 : 0.00006;

			final ScriptC_whiteBalanceFilter script = new ScriptC_whiteBalanceFilter(rs);
			script.set_temperature( (float)((temps - 5000.) * tempsMult) );
			script.set_tint(0);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("temperature".equalsIgnoreCase(effect.getType())){
			// Uses the same temperature mapping and script as warmth, with tint 0.
			float temps = (((effect.getValueFloat() + 1f)/2f) * 2500f - 1250f) + 5000f;
			if(temps > 5000) temps += (temps - 5000f) * 3f;
			final double tempsMult = temps < 5000 ? 0.0004 : 0.00006;

			final ScriptC_whiteBalanceFilter script = new ScriptC_whiteBalanceFilter(rs);
			script.set_temperature( (float)((temps - 5000.) * tempsMult) );
			script.set_tint(0);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("temperature2".equalsIgnoreCase(effect.getType())){
			// Again the warmth mapping: -1 gives -0.5, 0 gives 0 and 1 gives 0.3.
			float temps = (((effect.getValueFloat() + 1f)/2f) * 2500f - 1250f) + 5000f;
			if(temps > 5000) temps += (temps - 5000f) * 3f;
			final double tempsMult = temps < 5000 ? 0.0004 : 0.00006;

			final ScriptC_whiteBalanceFilter script = new ScriptC_whiteBalanceFilter(rs);
			script.set_temperature( (float)((temps - 5000.) * tempsMult) );
			script.set_tint(0);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("clarity".equalsIgnoreCase(effect.getType())){
			final float clarity = effect.getValueFloat();
			// A 100x100 copy blurred at radius 3 serves as the texture, so the image's aspect
			// ratio is not kept in it.
			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 3);
			final Allocation buffForPrcivetBlend = Allocation.createFromBitmap(rs, lightBase, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_clarityFilter script = new ScriptC_clarityFilter(rs);
			script.set_texture(buffForPrcivetBlend);
			script.set_force(clarity);
			script.invoke_filter(script, inAllocation, outAllocation);

			buffForPrcivetBlend.destroy();

			// The blurred bitmap is recycled only after its allocation is destroyed; the
			// allocation was copied from it when created.
			lightBase.recycle();
			return script;
		} else if("shadows".equalsIgnoreCase(effect.getType())){
			final float factor = effect.getValueFloat();

			// Uses a stronger blur (radius 10) than clarity. The darkness score of the blurred
			// copy becomes the light barrier.
			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 10);

			final double percentLight = countAverageLight(lightBase);

			final Allocation buffForPrcivetBlend = Allocation.createFromBitmap(rs, lightBase, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_hightlightShadowFilter script = new ScriptC_hightlightShadowFilter(rs);
            script.set_texture(buffForPrcivetBlend);
            // Highlights are pinned at 1 while shadows take the value, so this branch moves only
            // the shadows.
            script.set_highlights(1.f);
            script.set_shadows(factor);
			script.set_lightBarrier((float)percentLight);
			script.invoke_filter(script, inAllocation, outAllocation);

			buffForPrcivetBlend.destroy();
			lightBase.recycle();

			return script;
		} else if("color_shadows".equalsIgnoreCase(effect.getType())){
			final float factor = effect.getValueFloat();

			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 10);

			final double percentLight = countAverageLight(lightBase);

			final Allocation buffForPrcivetBlend = Allocation.createFromBitmap(rs, lightBase, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_colorLightShadowFilter script = new ScriptC_colorLightShadowFilter(rs);
			script.set_texture(buffForPrcivetBlend);
			script.set_highlights(1.f);
			script.set_shadows(factor);
			script.set_lightBarrier((float)percentLight);

			// The effect colour supplies the per-channel constants, each divided by 255; colour
			// 80ff00 gives about 0.502, 1.0 and 0.
			final int lightalphaColor = (int) Long.parseLong(effect.getColor(), 16);
			script.set_rConst( Color.red(lightalphaColor) * 1f / 255f );
			script.set_gConst( Color.green(lightalphaColor) * 1f / 255f );
			script.set_bConst( Color.blue(lightalphaColor) * 1f / 255f );

			script.invoke_filter(script, inAllocation, outAllocation);

			buffForPrcivetBlend.destroy();
			lightBase.recycle();

			return script;
		} else if("color_shadows_blend".equalsIgnoreCase(effect.getType())){
			final float factor = effect.getValueFloat();

			// A 1x1 bitmap holds one colour mixed from black toward the effect colour by the
			// value: 0 gives black, 1 gives the full colour and 0.5 gives about half of each
			// channel. The lighten blend then uses that single colour.
			final Bitmap blendBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
			final int lightalphaColor = (int) Long.parseLong(effect.getColor(), 16);
			final int blendColor = ColorUtils.blendARGB(Color.BLACK, lightalphaColor, factor);

			final Canvas canvas = new Canvas(blendBitmap);
			canvas.drawColor(blendColor);

			final Allocation blendBuffer = Allocation.createFromBitmap(rs, blendBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_blendLightenFilter script = new ScriptC_blendLightenFilter(rs);
			script.set_texture(blendBuffer);
			script.invoke_filter(script, inAllocation, outAllocation);

			blendBuffer.destroy();
			blendBitmap.recycle();

			return script;
		} else if("highlights_".equalsIgnoreCase(effect.getType())){
			// The value -1..1 is moved to 0..1 and then split into two ranges for the filter.
			float hightlightsGLData = effect.getValueFloat();
			// Traced through this step and the two branches below: value 0 gives t = 0.5 and
			// highlights 1.0; value -1 gives t clamped to 0.00001 and then 0.00002; value 0.5
			// gives t = 0.75 and then -0.5; value 1 gives t = 0.9999 and then about -0.0002.
			hightlightsGLData = Utils.clampFloat( (hightlightsGLData+1f) / 2f, 0.00001f, 0.9999f );
			if(hightlightsGLData > 0.5f){
				hightlightsGLData = -1f * (1f - (hightlightsGLData - 0.5f) * 2f);
			} else
			if(hightlightsGLData <= 0.5f){
				float x = hightlightsGLData;
				x/=0.5f;
				hightlightsGLData = x * 1;
			}
			if(hightlightsGLData == 0.f) {
                hightlightsGLData += 0.00001f;
            }

			// The light barrier comes from the radius-10 blurred copy, as in shadows, and shadows
			// are pinned at 0 here.
			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 10);
			final double percentLight = countAverageLight(lightBase);
			final Allocation buffForPrcivetBlend = Allocation.createFromBitmap(rs, lightBase, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_hightlightShadowFilter script = new ScriptC_hightlightShadowFilter(rs);
            script.set_texture(buffForPrcivetBlend);
            script.set_highlights(hightlightsGLData);
            script.set_shadows(0.f);
			script.set_lightBarrier((float)percentLight);
			script.invoke_filter(script, inAllocation, outAllocation);

			buffForPrcivetBlend.destroy();
			lightBase.recycle();

			return script;
		} else if("color_highlights".equalsIgnoreCase(effect.getType())){
			// The value -1..1 is moved to 0..1 and then split into two ranges for the filter.
			float hightlightsGLData = effect.getValueFloat();
			// Uses the same two-range mapping as highlights_: 0 gives 1.0 and 0.5 gives -0.5.
			hightlightsGLData = Utils.clampFloat( (hightlightsGLData+1f) / 2f, 0.00001f, 0.9999f );
			if(hightlightsGLData > 0.5f){
				hightlightsGLData = -1f * (1f - (hightlightsGLData - 0.5f) * 2f);
			} else
			if(hightlightsGLData <= 0.5f){
				float x = hightlightsGLData;
				x/=0.5f;
				hightlightsGLData = x * 1;
			}
			if(hightlightsGLData == 0.f) hightlightsGLData += 0.00001f;

			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 10);
			final double percentLight = countAverageLight(lightBase);
			final Allocation buffForPrcivetBlend = Allocation.createFromBitmap(rs, lightBase, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_colorLightShadowFilter script = new ScriptC_colorLightShadowFilter(rs);
			script.set_texture(buffForPrcivetBlend);
			script.set_highlights(hightlightsGLData);
			script.set_shadows(0.f);
			script.set_lightBarrier((float)percentLight);

            // The colour constants are set after the light parameters, exactly as in
            // color_shadows.
            final int lightalphaColor = (int) Long.parseLong(effect.getColor(), 16);
            script.set_rConst( Color.red(lightalphaColor) * 1f / 255f );
            script.set_gConst( Color.green(lightalphaColor) * 1f / 255f );
            script.set_bConst( Color.blue(lightalphaColor) * 1f / 255f );

			script.invoke_filter(script, inAllocation, outAllocation);

			buffForPrcivetBlend.destroy();
			lightBase.recycle();

			return script;
		} else if("color_highlights_blend".equalsIgnoreCase(effect.getType())){
			float factor = effect.getValueFloat();

			final Bitmap blendBitmap = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
			final int lightalphaColor = (int) Long.parseLong(effect.getColor(), 16);
			// Mixes from white toward the effect colour by the value, and the darken blend uses
			// the result: 0 gives white and 1 gives the full colour.
			final int blendColor = ColorUtils.blendARGB(Color.WHITE, lightalphaColor, factor);
			final Canvas canvas = new Canvas(blendBitmap);
			canvas.drawColor(blendColor);

			final Allocation blendBuffer = Allocation.createFromBitmap(rs, blendBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_blendDarkenFilter script = new ScriptC_blendDarkenFilter(rs);
			script.set_texture(blendBuffer);
			script.invoke_filter(script, inAllocation, outAllocation);

			blendBuffer.destroy();
			blendBitmap.recycle();

			return script;
		} else if("noisereduction".equalsIgnoreCase(effect.getType())){
			// The force falls as the value rises: value 0 gives 1, and value 1 gives 1 - 0.85 =
			// 0.15.
			final float noiseForce = 1f - effect.getValueFloat() * 0.85f;
			// Uses a 200x200 blurred copy at radius 3, larger than the 100x100 copies used by the
			// other branches.
			final Bitmap blured = createBlurBitmap(inBitmap, 200, 200, 3);
			final Allocation blurred = Allocation.createFromBitmap(rs, blured, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_noiseReduction script = new ScriptC_noiseReduction(rs);
			script.set_texture(blurred);
			script.set_force(noiseForce);
			script.invoke_filter(inAllocation, outAllocation);

			blurred.destroy();
			blured.recycle();

			return script;
		} else if("hdr_for_nature_".equalsIgnoreCase(effect.getType())){
			final float hdrForce = effect.getValueFloat();
			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 3);
			countAverageLight(lightBase);

			// The texture is the full-size inBitmap rather than the blurred copy, and the light
			// barrier is fixed at 0.76 rather than measured.
			final Allocation weakBlend = Allocation.createFromBitmap(rs, inBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_hdrFilter script = new ScriptC_hdrFilter(rs);
			script.set_texture(weakBlend);
			script.set_force(hdrForce);
			script.set_lightBarrier(0.76f);
			script.invoke_filter(script, inAllocation, outAllocation);

			weakBlend.destroy();
			lightBase.recycle();

			return script;
		} else if("hdr_".equalsIgnoreCase(effect.getType())){
			final float hdrForce = effect.getValueFloat();
			final Bitmap lightBase = createBlurBitmap(inBitmap, 100, 100, 3);
			// Unlike hdr_for_nature_, the barrier is measured from the blurred copy, and that copy
			// is also the texture.
			final double percentLight = countAverageLight(lightBase);
			final Allocation buffForPrcivetBlend = Allocation.createFromBitmap(rs, lightBase, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

			final ScriptC_hdrFilter script = new ScriptC_hdrFilter(rs);
			script.set_texture(buffForPrcivetBlend);
			script.set_force(hdrForce);
			script.set_lightBarrier((float)percentLight);
			script.invoke_filter(script, inAllocation, outAllocation);

			buffForPrcivetBlend.destroy();
			lightBase.recycle();

			return script;
		} else if("old_film".equalsIgnoreCase(effect.getType())){
			// The raw value is passed as blurSize.
			final float blurSize = effect.getValueFloat();
			final ScriptC_oldfilmfilter script = new ScriptC_oldfilmfilter(rs);
			script.set_blurSize(blurSize);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("zoom_blur".equalsIgnoreCase(effect.getType())){
			final float zoomBlur = effect.getValueFloat();
			float centerX = 0.5f;
			float centerY = 0.5f;
			// The centre defaults to the image middle (0.5, 0.5); when hsl is present, its first
			// two entries replace it.
			if(effect.getHsl() != null){
				centerX = effect.getHsl()[0];
				centerY = effect.getHsl()[1];
			}

			final ScriptC_zoomblurfilter2 script = new ScriptC_zoomblurfilter2(rs);
			script.set_blurSize(zoomBlur);
			script.set_centerX(centerX);
			script.set_centerY(centerY);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;

		} else if("zoomblur".equalsIgnoreCase(effect.getType())){
			// Same parameters as zoom_blur: blurSize is the raw value, and the centre is read from
			// hsl when present.
			final float zoomBlur = effect.getValueFloat();
			float centerX = 0.5f;
			float centerY = 0.5f;
			if(effect.getHsl() != null){
				centerX = effect.getHsl()[0];
				centerY = effect.getHsl()[1];
			}

			final ScriptC_zoomblurfilter2 script = new ScriptC_zoomblurfilter2(rs);
			script.set_blurSize(zoomBlur);
			script.set_centerX(centerX);
			script.set_centerY(centerY);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("anaglyph".equalsIgnoreCase(effect.getType())){
			// The shift is 0.03 times the value and the angle is fixed at 0.8, so value 1 gives a
			// shift of 0.03.
			final float val = 0.03f * effect.getValueFloat();
			final ScriptC_anaglifFilter script = new ScriptC_anaglifFilter(rs);
			script.set_shift(val);
			script.set_angle(0.8f);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("bulge".equalsIgnoreCase(effect.getType())){
			final float val = effect.getValueFloat();
			final BulgeDistortionFilter script = new BulgeDistortionFilter(rs);
			script.setForce(val);
			// The input allocation is also bound as inTexture, so the script can sample displaced
			// positions from it.
			script.set_inTexture(inAllocation);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("skewvertical".equalsIgnoreCase(effect.getType()) ){
			// Utils.range receives source bounds -1..1 and target bounds 0..2.
			final float skewGLData = Utils.range(effect.getValueFloat(), -1.0, 1.0, 0.0, 2.0);
			final ScriptC_skewVerticalDistortionFilter script = new ScriptC_skewVerticalDistortionFilter(rs);
			script.set_inTexture(inAllocation);
			script.set_angle(skewGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("skewhorizontal".equalsIgnoreCase(effect.getType()) ){
			final float skewGLData = Utils.range(effect.getValueFloat(), -1.0, 1.0, 0.0, 2.0);
			final ScriptC_skewHorizontalDistortionFilter script = new ScriptC_skewHorizontalDistortionFilter(rs);
			script.set_inTexture(inAllocation);
			script.set_angle(skewGLData);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("fisheye".equalsIgnoreCase(effect.getType()) ){
			// Takes the square root of the value before Utils.range with 0.0 and 0.9, so a value
			// of 0.25 becomes 0.5.
			final float fishEye = Utils.range(Math.sqrt(effect.getValueFloat()), 0.0, 0.9f);
			final FishEyeDistortion script = new FishEyeDistortion(rs);
			script.set_inTexture(inAllocation);
			script.setForce(fishEye);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		} else if("fisheye".equalsIgnoreCase(effect.getType()) ){
			final float fishEye = Utils.range(Math.sqrt(effect.getValueFloat()), 0.0, 0.9f);
			final FishEyeDistortion script = new FishEyeDistortion(rs);
			script.set_inTexture(inAllocation);
			script.setForce(fishEye);
			script.invoke_filter(script, inAllocation, outAllocation);
			return script;
		}
		// Reached by unrecognised types and by branches that skipped their filter because a
		// required input was missing or failed; the caller gets no script in these cases.
		return null;
	}

    /**
     * Reorients a layer bitmap and fits it to inBitmap in three steps: rotation and flips, an
     * optional centred crop to inBitmap's aspect ratio, and optional tiling up to inBitmap's size.
     * Each step that creates a new bitmap recycles the one it replaced, so only the returned
     * bitmap should be used after the call. rotation must be non-null, because a switch on a null
     * enum throws NullPointerException.
     */
    public static Bitmap rotateTexture(Bitmap bitmap, Rotation rotation, boolean flipHorizontal, boolean flipVertical, boolean cropable, Bitmap inBitmap, String contentMode) {
        final Matrix rotateMatrix = new Matrix();
        switch(rotation){
            // Each rotation maps to the opposite turn: ROTATION_90 becomes 270 degrees and
            // ROTATION_270 becomes 90, while 180 stays 180.
            case ROTATION_90: rotateMatrix.postRotate(270); break;
            case ROTATION_180: rotateMatrix.postRotate(180); break;
            case ROTATION_270: rotateMatrix.postRotate(90); break;
            default: //skip ROTATION_0
        }
        // The flips are post-concatenated after the rotation, so they mirror the already rotated
        // image.
        if(flipHorizontal) rotateMatrix.postScale(-1f, 1f);
        if(flipVertical) rotateMatrix.postScale(1f, -1f);
        // An identity matrix skips the copy, which avoids an extra full-size bitmap when there is
        // no rotation or flip.
        if(!rotateMatrix.isIdentity()){
            Bitmap rotatedImg = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made.
            if(rotatedImg != bitmap) bitmap.recycle();
            bitmap = rotatedImg;
        }


        // Cropping runs when the effect is cropable or the content mode is aspect_fill.
        if(cropable || "aspect_fill".equalsIgnoreCase(contentMode)){
            //crop
            RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF dest = new RectF(0, 0, inBitmap.getWidth(), inBitmap.getHeight());

            Matrix transform = new Matrix();
            // setRectToRect with CENTER scales inBitmap's rectangle uniformly into the texture and
            // centres it, so after mapRect dest is the largest centred region of the texture with
            // inBitmap's aspect ratio. Example: a 1000x500 texture and a 400x400 input give a
            // scale of 1.25 and a 500x500 region at left 250, top 0.
            transform.setRectToRect(dest, src, Matrix.ScaleToFit.CENTER);
            transform.mapRect(dest);
            Rect clip = new Rect();
            // The edges are rounded inward (ceil for left and top, floor for right and bottom) so
            // that the clip stays inside the bitmap despite float error.
            clip.left = (int) Math.ceil(dest.left);
            clip.top = (int) Math.ceil(dest.top);
            clip.right = (int) Math.floor(dest.right);
            clip.bottom = (int) Math.floor(dest.bottom);

            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, clip.left, clip.top, clip.width(), clip.height());
            if(croppedBitmap != bitmap) bitmap.recycle();
            bitmap = croppedBitmap;
        }

        // Draws the bitmap repeatedly from the top-left onto a canvas the size of inBitmap. The
        // number of columns is ceil(width/tileWidth), so a 1000-wide canvas and a 300-wide tile
        // give 4 columns at x 0, 300, 600 and 900, with the last one cut off at the edge.
        if("tiling".equalsIgnoreCase(contentMode)){
            Bitmap newBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);
            for(int w=0;w<Math.ceil(1f*newBitmap.getWidth()/bitmap.getWidth());w++)
                for(int h=0;h<Math.ceil(1f*newBitmap.getHeight()/bitmap.getHeight());h++){
                    canvas.drawBitmap(bitmap, bitmap.getWidth()*w, bitmap.getHeight()*h, null);
                }
            // The tile is recycled once it has been drawn, and the freshly allocated canvas bitmap
            // replaces it.
            if(newBitmap != bitmap) bitmap.recycle();
            bitmap = newBitmap;
        }

        if("fill".equalsIgnoreCase(contentMode)){

        }
        return bitmap;
    }

}
