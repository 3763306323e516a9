/*
 * Turns saved editing effects into GPUImage filters and installs them on a GPUImage instance. The
 * static createFilter method reads one Effect's type string and builds a matching, configured
 * filter. Some filters are given a blurred 100×100 or 200×200 copy of the source bitmap. Some are
 * given the average brightness measured from that copy. Others use images loaded through
 * ImageLoader, curve files from FilterStorage, or JSON decoded with Gson. createGpuFilter runs
 * createFilter for each effect of a Filter in turn and flattens any nested groups into one
 * GPUImageFilterGroup. applayFilter then hands that group to GPUImage. Any unknown type, or any
 * effect whose setup throws, becomes a plain pass-through GPUImageFilter, so one bad effect does
 * not stop the rest.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.ScriptCreator;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.ui.edit.view.adjust.VignetDrawable;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.ColorSelectorPanel;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.GPUImageChromaFilter;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.GPUImageHCLToneCurveFilter;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.GPUImageLightSpotBlendFilter;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.SpotItem;
import com.torvirex.Camly.ui.edit.view.adjust.temperatureInLightShadow.GPUImageTemperatureInLightShadowFilter;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceSearcherKt;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieGLOnProgressChangeListener;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieModel;
import com.torvirex.Camly.utils.GpuImageFilterUnGroup;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageBulgeDistortionFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageColorInvertFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageFaceBlurFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageFishEyeFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageHSL2;
import com.torvirex.Camly.utils.gpufilters.GPUImageHslFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageMirrorFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageNoiseFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageOldFilmFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImagePizelizedBlendFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImagePrismaFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageSingleToneFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkewHorizontalFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkewVerticalFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkinTone;
import com.torvirex.Camly.utils.gpufilters.GPUImageWhiteToothFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageZoomBlurFilter;
import com.google.android.gms.vision.face.Face;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageClarityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorDodgeBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorLightFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageDarkenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHardLightBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowBlurFilterHDR;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLightenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLinearBurnBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageScreenBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageWhiteBalanceFilter;

/**
 * Declares no fields, so every result depends only on the Effect, the source bitmap and the
 * Context passed in. The instance methods only wrap the static createFilter and collect its
 * results in order.
 */
public class FilterApplayer {

    // No-op: filters keep the order in which the effects were given.
    private void sortFilters(List<GPUImageFilter> list)
    {
    }


    /**
     * Dispatches on effect.getType(), compared case-insensitively, through a series of independent
     * if blocks, and returns from the first block that produces a filter. A block that catches an
     * error, or that lacks what it needs, falls through to the later checks; those test other type
     * strings, so control ends at the pass-through filter at the bottom. Several blocks read src's
     * width and height without a check, so they need a non-null, unrecycled bitmap. If that access
     * throws, the outer catch turns the error into the pass-through result.
     */
    public static GPUImageFilter createFilter(Effect effect, Bitmap src, Context context) {
        try {
            // The effect's layer holds JSON for an AutoSelfieModel. The listener built from it is
            // driven step by step, as the interactive editor would drive it, and its resulting
            // filter is returned.
            if ("auto_selfie_gl".equalsIgnoreCase(effect.getType())) {
                String layer = effect.getLayer();
                AutoSelfieModel autoSelfieModel = new Gson().fromJson(layer, AutoSelfieModel.class);
                AutoSelfieGLOnProgressChangeListener autoSelfieGLOnProgressChangeListener = new AutoSelfieGLOnProgressChangeListener(context);

                Matrix matrix = new Matrix();
                // Scales x by the bitmap width and y by its height around the origin, so a face
                // point at (0.5, 0.25) on a 2000×1000 source maps to (1000, 250) when
                // transformFace applies this matrix.
                matrix.postScale(src.getWidth(), src.getHeight(), 0, 0);

                List<Face> faceList = new ArrayList<>();

                // A model without saved faces gives an empty face list, and the listener is then
                // set up with no faces.
                for (Face face : autoSelfieModel.getFaces01() != null ? autoSelfieModel.getFaces01() : new ArrayList<Face>()) {
                    faceList.add(FaceSearcherKt.transformFace(face, matrix));
                }

                autoSelfieGLOnProgressChangeListener.setFaces(faceList);

                Bitmap bgBitmaps = autoSelfieModel.loadBgOrig();

                // initFilters always receives a background bitmap; a 1×1 empty ARGB bitmap stands
                // in when the model cannot load its saved background.
                if(bgBitmaps == null) {
                    bgBitmaps = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                }
                // initFilters reads the faces stored by setFaces just above, so setFaces must run
                // first. updateResultFilter then builds the chain that the following progress
                // calls adjust.
                autoSelfieGLOnProgressChangeListener.initFilters(src, autoSelfieGLOnProgressChangeListener.getFaces(), bgBitmaps);

                autoSelfieGLOnProgressChangeListener.updateResultFilter();

                // Each saved slider value in the model is replayed through the matching progress
                // callback. That makes the listener's internal filters match the state saved with
                // the effect before getResultFilter is read.
                autoSelfieGLOnProgressChangeListener.onViewGammaProgressChanged(autoSelfieModel.getValueGamma());
                autoSelfieGLOnProgressChangeListener.onViewTemperatureProgressChanged(autoSelfieModel.getValueTemperature());
                autoSelfieGLOnProgressChangeListener.onViewTintProgressChanged(autoSelfieModel.getValueTint());
                // Blur is the only replayed callback that takes an extra flag, passed here as
                // true.
                autoSelfieGLOnProgressChangeListener.onViewBlurProgressChanged(autoSelfieModel.getValueBlur(), true);
                autoSelfieGLOnProgressChangeListener.onViewClarityProgressChanged(autoSelfieModel.getValueClarity());
                autoSelfieGLOnProgressChangeListener.onViewSharpenProgressChanged(autoSelfieModel.getValueSharpen());
                autoSelfieGLOnProgressChangeListener.onViewContrastProgressChanged(autoSelfieModel.getValueContrast());
                autoSelfieGLOnProgressChangeListener.onViewExposureProgressChanged(autoSelfieModel.getValueExposure());
                autoSelfieGLOnProgressChangeListener.onViewSaturationProgressChanged(autoSelfieModel.getValueSaturation());
                autoSelfieGLOnProgressChangeListener.onViewSmileProgressChanged(autoSelfieModel.getValueSmile());

                autoSelfieGLOnProgressChangeListener.onViewRetouchSkinProgressChanged(autoSelfieModel.getValueRetouch());
                autoSelfieGLOnProgressChangeListener.onViewSmoothSkinProgressChanged(autoSelfieModel.getValueSmooth());

                autoSelfieGLOnProgressChangeListener.onViewEyeSizeProgressChanged(autoSelfieModel.getValueEyeSize());
                autoSelfieGLOnProgressChangeListener.onViewEyesDetailProgressChanged(autoSelfieModel.getValueEyesDetail());
                autoSelfieGLOnProgressChangeListener.onViewNoseSizeProgressChanged(autoSelfieModel.getValueNoseSize());
                autoSelfieGLOnProgressChangeListener.onViewMouthSizeProgressChanged(autoSelfieModel.getValueMouthSize());

                autoSelfieGLOnProgressChangeListener.onViewLipsSaturationProgressChanged(autoSelfieModel.getValueLipsSaturation());

                autoSelfieGLOnProgressChangeListener.onViewAcneProgressChanged(autoSelfieModel.getValueAcne());
                autoSelfieGLOnProgressChangeListener.onViewWhiteToothProgressChanged(autoSelfieModel.getValueWhiteTooth());
                autoSelfieGLOnProgressChangeListener.onViewLenseProgressChanged(autoSelfieModel.getValueLense());
                autoSelfieGLOnProgressChangeListener.onViewEyeBagProgressChanged(autoSelfieModel.getValueEyeBag());


                autoSelfieGLOnProgressChangeListener.onViewCurveProgressChanged(autoSelfieModel.getValueCurve());

                return autoSelfieGLOnProgressChangeListener.getResultFilter();
            }

            // Builds a temperature-in-light-and-shadow blend from five values in effect.getHsl().
            // An inner catch logs any failure and lets control fall through to the pass-through
            // result.
            if ("temperature_in_light_shadow".equalsIgnoreCase(effect.getType())) {

                try {
                    float[] hsl = effect.getHsl();

                    if (hsl == null) {
                        return new GPUImageFilter();
                    }

                    // The hsl array is read by position: 0 highlights, 1 shadows, 2 wave size, 3
                    // blur force, 4 light barrier. Fewer than five entries throws here and is
                    // caught below.
                    float highlights = hsl[0];
                    float shadows = hsl[1];
                    float wave = hsl[2];
                    float blur = hsl[3];
                    float LightBarier = hsl[4];

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }


                    // The source is shrunk to a fixed 100×100, whatever its aspect ratio, so the
                    // blur and the brightness scan below always cost the same. A 4000×3000 photo
                    // and a 500×500 one both become 10,000 pixels.
                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    Bitmap blurBitmap = Blur.blur(bm, 10);

                    // The scaled copy is recycled only when Blur.blur returned a different bitmap.
                    // The bitmap that goes on to the filter is never freed here.
                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    // Average brightness of the blurred preview
                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            // Brightness is the plain mean of the three channels scaled to 0..1.
                            // For example, r=255, g=128, b=0 gives 383 / 3 / 255 ≈ 0.50.
                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    // Dividing by width × height (10,000 for the 100×100 copy) turns the sum into
                    // the mean brightness, in 0..1.
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();

                    // Maps mean brightness m to 1 − m + 0.14 and limits it to 0..1. With m = 0.5
                    // the result is 0.64, with m = 0.9 it is 0.24, and with m = 0.1 the sum 1.04
                    // is held at 1.0. In this branch the filter's barrier comes from hsl[4]
                    // instead.
                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    GPUImageTemperatureInLightShadowFilter blendFilter = new GPUImageTemperatureInLightShadowFilter();
                    if(blurBitmap != null && src != null) {
                        // The blurred preview becomes the filter's second input texture, and the
                        // five hsl values set its parameters.
                        blendFilter.setBitmap(blurBitmap);

                        blendFilter.setHighlights(highlights);
                        blendFilter.setShadows(shadows);
                        blendFilter.setWaveSize(wave);
                        blendFilter.setBlurForce(blur);
                        blendFilter.setLightBarrier(LightBarier);

                        return blendFilter;
                    } else{
                        return new GPUImageFilter();
                    }
                }catch (Throwable e)
                {
                    // After logging, control leaves this block and falls through to the later type
                    // checks, which end at the pass-through filter.
                    e.printStackTrace();
                }

            }

            // Builds a light-spot blend from three textures plus a list of spots that the effect's
            // content mode stores as JSON.
            if ("light_spot".equalsIgnoreCase(effect.getType())) {

                String fileContent = effect.getContentMode();

                double value = effect.getValue();

                // Both helper bitmaps are rebuilt from the source. The effect value drives the
                // blurred-normals texture, and the skin selection is built without a previous
                // selection.
                Bitmap postBluredNormals = LightSpotViewFragment.Companion.recreatePostBluredNormals((float) value, context, src);
                Bitmap skinerSelection = LightSpotViewFragment.Companion.recreateSkinSelection(src, null, context, false, false);

                // The TypeToken lets Gson build a typed ArrayList of SpotItem. When the result is
                // null, the loop below is skipped and the filter gets a null list.
                List<SpotItem> spotItemList = new Gson().fromJson(fileContent, new TypeToken<ArrayList<SpotItem>>(){}.getType());

                if(spotItemList != null) {
                    for (SpotItem item : spotItemList) {
                        // Every spot gets setSpotAreaShow(0) before the filter is built, so all
                        // items enter the filter with that same setting.
                        item.setSpotAreaShow(0);
                    }
                }

                GPUImageLightSpotBlendFilter blendFilter = new GPUImageLightSpotBlendFilter(spotItemList);

                // Texture slot 0 takes the blurred normals and slot 2 the skin selection. Slot 1
                // is filled with a 1×1 empty bitmap so that every slot has a texture.
                blendFilter.setBitmap(0, postBluredNormals);
                blendFilter.setBitmap(1, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
                blendFilter.setBitmap(2, skinerSelection);

                // The ratio is height divided by width. A 3000-wide, 4000-high portrait gives
                // 1.333, and a 4000×3000 landscape gives 0.75.
                float ratio = 1f * src.getHeight() / src.getWidth();

                blendFilter.setAspectRatio(ratio);

                return blendFilter;
            }

            // Builds a per-colour HSL adjustment. The target colour is a hex string, the three
            // shifts come from hsl, and the sensitivity comes from the effect value.
            if ("hsl".equalsIgnoreCase(effect.getType())) {

                float sens = effect.getValueFloat();
                float[] hsl = effect.getHsl();

                // The hex is parsed as a long and then cast to int because eight ARGB digits can
                // exceed int range. For example, FFFF0000 parses to 4294901760 and casts to
                // -65536, which keeps the same 32 bits.
                long colorLong = Long.parseLong(effect.getColor(), 16);

                int color = (int)colorLong;

                // When no value was saved, the sensitivity falls back to the one
                // ColorSelectorPanel assigns to this colour. The earlier getValueFloat result is
                // then replaced.
                if(effect.getValue() == null) {
                    sens = ColorSelectorPanel.Companion.getSensitivityByColor(color);
                }

                GPUImageHslFilter hslFilter = new GPUImageHslFilter();
                try {
                    // setHslParams reads the first three hsl entries. If that throws, for example
                    // on a null or short array, the error is logged and the filter is still
                    // returned.
                    hslFilter.setHslParams(color, new float[]{hsl[0], hsl[1], hsl[2]}, sens, 0);
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
                return hslFilter;
            }

            if ("hsl_2".equalsIgnoreCase(effect.getType())) {

                float sens = effect.getValueFloat();
                float[] hsl = effect.getHsl();

                long colorLong = Long.parseLong(effect.getColor(), 16);

                int color = (int) colorLong;

                if (effect.getValue() == null) {
                    sens = ColorSelectorPanel.Companion.getSensitivityByColor(color);
                }

                // colorToHSV gives hue in degrees in 0..360. Dividing by 360 puts it in 0..1 for
                // GPUImageHSL2, so a hue of 180° is passed as 0.5.
                float[] hsv = new float[3];

                Color.colorToHSV(color, hsv);

                hsv[0] = hsv[0] / 360f;

                return new GPUImageHSL2(hsv[0], hsl, sens);
            }

            // The skew angle comes from the effect value passed through Utils.range with bounds 0
            // and 2. The horizontal variant below works the same way.
            if ("skewvertical".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageSkewVerticalFilter gpuImageHslFilter = new GPUImageSkewVerticalFilter();
                gpuImageHslFilter.setAngle(Utils.range(value, 0f, 2f));
                return gpuImageHslFilter;
            }

            if ("skewhorizontal".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageSkewHorizontalFilter gpuImageHslFilter = new GPUImageSkewHorizontalFilter();
                gpuImageHslFilter.setAngle(Utils.range(value, 0f, 2f));
                return gpuImageHslFilter;
            }

            if ("singletone".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageSingleToneFilter gpuImageHslFilter = new GPUImageSingleToneFilter();
                gpuImageHslFilter.setAngle(value);
                return gpuImageHslFilter;
            }

            // Builds the same single-tone filter as the singletone branch, with the effect value
            // as its angle.
            if ("selectivecolor".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageSingleToneFilter gpuImageHslFilter = new GPUImageSingleToneFilter();
                gpuImageHslFilter.setAngle(value);
                return gpuImageHslFilter;
            }

            if ("kuwahara".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageKuwaharaFilter kuwaharaFilter = new GPUImageKuwaharaFilter();
                // The radius grows with the longer side of the image. A 4000×3000 source with
                // value 0.5 gives 2000 × 0.004 = 8. A 1000-pixel side with value 0.1 gives 0.4,
                // which the int cast truncates to 0.
                int maxSize = Math.max(src.getWidth(), src.getHeight());
                double kSize = maxSize * value;
                kuwaharaFilter.setRadius((int) (kSize * 0.004));
                return kuwaharaFilter;
            }

            if ("toon".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageToonFilter toonFilter = new GPUImageToonFilter();
                toonFilter.setThreshold(value);
                // The effect value sets only the edge threshold; the number of colour levels is
                // always 3.
                toonFilter.setQuantizationLevels(3);
                return toonFilter;
            }

            if ("whitetooth".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageWhiteToothFilter gpuImageHslFilter = new GPUImageWhiteToothFilter();
                gpuImageHslFilter.setAngle(value);
                return gpuImageHslFilter;
            }

            if ("fisheye".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageFishEyeFilter fishEyeFilter = new GPUImageFishEyeFilter();
                // The square root strengthens small values: 0.25 becomes 0.5, and 0.81 becomes
                // 0.9, the upper bound given to Utils.range.
                double force = Math.sqrt(value);
                force =  Utils.range(force, 0.0, 0.9f);
                fishEyeFilter.setForce((float) force);
                return fishEyeFilter;
            }

            if ("bulge".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                GPUImageBulgeDistortionFilter gpuImageBulgeDistortionFilter = new GPUImageBulgeDistortionFilter();
                // The force comes from Utils.range with bounds −1 and 1. The sign is kept, so
                // negative and positive values both reach the filter.
                float force =  Utils.range(value, -1f, 1f);
                gpuImageBulgeDistortionFilter.setForce(force);
                return gpuImageBulgeDistortionFilter;
            }

            if ("warmth".equalsIgnoreCase(effect.getType())) {
                float progress = effect.getValueFloat();
                // Maps a −1..1 value to 0..1 and then to 3750..6250 Kelvin, with 0 giving 5000.
                // Anything above 5000 has its excess tripled, so 1 gives 6250 + 1250 × 3 = 10000
                // while −1 stays at 3750. This makes the warm side stronger than the cool side.
                progress = (progress + 1f) / 2f;
                progress = progress * 2500 - 1250 + 5000;

                if(progress > 5000)
                {
                    progress += (progress-5000f) * 3.0f;
                }

                GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();
                filter.setTemperature(progress);
                return filter;
            }

            if ("temperature".equalsIgnoreCase(effect.getType())) {
                float progress = effect.getValueFloat();
                // Uses the same mapping as warmth: −1 → 3750, 0 → 5000, 1 → 10000.
                progress = (progress + 1f) / 2f;
                progress = progress *2500-1250+5000;

                if(progress > 5000)
                {
                    progress += (progress-5000f)*3.0f;
                }

                GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();
                filter.setTemperature(progress);
                return filter;
            }

            if ("temperature2".equalsIgnoreCase(effect.getType())) {
                float progress = effect.getValueFloat();
                // Same mapping again: −1 → 3750, 0 → 5000, 1 → 10000.
                progress = (progress + 1f) / 2f;
                progress = progress *2500-1250+5000;

                if(progress > 5000)
                {
                    progress += (progress-5000f)*3.0f;
                }

                GPUImageWhiteBalanceFilter filter = new GPUImageWhiteBalanceFilter();
                filter.setTemperature(progress);
                return filter;
            }

            if ("inversion".equalsIgnoreCase(effect.getType())) {
                float progress = effect.getValueFloat();
                // The force is one minus the value, so a value of 0 passes force 1 to the invert
                // filter and a value of 1 passes force 0.
                progress = 1f - progress;
                GPUImageColorInvertFilter gpuImageColorInvertFilter = new GPUImageColorInvertFilter();
                gpuImageColorInvertFilter.setForce(progress);
                return gpuImageColorInvertFilter;
            }

            if ("brightness".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // Scales the value by 0.125, so a value of 1 becomes a brightness offset of 0.125
                // and −1 becomes −0.125.
                value *= 0.25f / 2f;
                return new GPUImageBrightnessFilter(value);
            }

            if ("brightness2".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // A gentler scale than brightness: a value of 1 becomes 0.18.
                value *= 0.18f;
                return new GPUImageBrightnessFilter(value);
            }

            if ("gamma".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // Moves −1..1 to 0..1 before Utils.range with bounds 0.35 and 1.65, so a value of
                // 0 gives a gamma of 0.5.
                value = (value + 1f) / 2f;
                value = (float) Utils.range(value, 0.35, 1.65);
                return new GPUImageGammaFilter(value);
            }

            if("mirror".equalsIgnoreCase(effect.getType())) {

                // The mirror needs exactly four numbers, in the order shift x, shift y, arrow x,
                // arrow y. Any other length yields the pass-through filter.
                if(effect == null || effect.getHsl() == null || effect.getHsl().length != 4) {
                    return new GPUImageFilter();
                }

                float shiftX = effect.getHsl()[0];
                float shiftY = effect.getHsl()[1];
                float arrowX = effect.getHsl()[2];
                float arrowY = effect.getHsl()[3];

                return new GPUImageMirrorFilter(shiftX, shiftY, arrowX, arrowY);
            }

            if ("old_film".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                return new GPUImageOldFilmFilter(value);
            }

            if ("zoom_blur".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();

                // The zoom centre defaults to the middle of the image, in 0..1 coordinates. When
                // hsl is present, its first two entries replace the default.
                float centerX = 0.5f;
                float centerY = 0.5f;

                if (effect.getHsl() != null) {
                    centerX = effect.getHsl()[0];
                    centerY = effect.getHsl()[1];
                }

                return new GPUImageZoomBlurFilter(value, centerX, centerY);
            }


            if ("zoom_prisma".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();

                // Default prism parameters, used for every setting whose entry is missing from
                // hsl.
                float arc = 0.5f;
                float prismartic = 0.6f;
                float whiteCenter = 0.4f;
                float l2l = 0.2f;
                float blackl3 = 0.2f;
                float brightness = 1f;
                float w2c = 0.5f;

                if (src != null && !src.isRecycled()) {
                    // Without a saved seventh entry, the brightness parameter starts as the
                    // width-to-height ratio, so a 4000×3000 source gives 1.333.
                    brightness = src.getWidth() * 1.0f / src.getHeight();
                }

                // Entries are read by position, and each one overrides a default only when the
                // array is long enough. The order is: 0 arc, 1 white centre, 2 w2c, 3 prismartic,
                // 4 l2l, 5 blackl3, 6 brightness. A three-entry array therefore sets only arc,
                // white centre and w2c.
                if (effect.getHsl() != null) {
                    if(effect.getHsl().length >= 1) {
                         arc = effect.getHsl()[0];
                    }
                    if(effect.getHsl().length >= 2) {
                        whiteCenter = effect.getHsl()[1];
                    }
                    if(effect.getHsl().length >= 3) {
                        w2c = effect.getHsl()[2];
                    }
                    if(effect.getHsl().length >= 4) {
                        prismartic = effect.getHsl()[3];
                    }
                    if(effect.getHsl().length >= 5) {
                        l2l = effect.getHsl()[4];
                    }
                    if(effect.getHsl().length >= 6) {
                        blackl3 = effect.getHsl()[5];
                    }
                    if(effect.getHsl().length >= 7) {
                        brightness = effect.getHsl()[6];
                    }
                }

                return new GPUImagePrismaFilter(value, arc, whiteCenter, w2c, prismartic, l2l, blackl3, brightness, 0f);
            }

            // The same zoom blur as zoom_blur, under the other type name, with the same centre
            // handling.
            if ("zoomblur".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();

                float centerX = 0.5f;
                float centerY = 0.5f;

                if (effect.getHsl() != null) {
                    centerX = effect.getHsl()[0];
                    centerY = effect.getHsl()[1];
                }

                return new GPUImageZoomBlurFilter(value, centerX, centerY);
            }

            // Blends the image with a picture loaded from the layer URI. The filter is returned
            // even when loading fails, just without a bitmap set on it.
            if ("pixelization".equalsIgnoreCase(effect.getType())) {

                GPUImagePizelizedBlendFilter gpuImagePizelizedBlendFilter = new GPUImagePizelizedBlendFilter();

                try {
                    String uri = effect.getLayer();

                    Bitmap bitmap = null;

                    if(src != null && !src.isRecycled()) {
                        // Passing the source size as the target lets ImageLoader decode the layer
                        // at about the photo's resolution, not at its full stored size.
                        bitmap = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(src.getWidth(), src.getHeight()));
                    } else {
                        bitmap = ImageLoader.getInstance().loadImageSync(uri);
                    }
                    if (bitmap != null) {
                        gpuImagePizelizedBlendFilter.setBitmap(bitmap, true);
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }

                return gpuImagePizelizedBlendFilter;
            }

            if ("sharpness".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // The effect value is scaled by 1.6, so 0.5 becomes 0.8. The bitmap size is passed
                // so that the shader can step one pixel at a time.
                value *= 1.6f;
                GPUImageSharpenFilter gpuImageSaturationFilter = new GPUImageSharpenFilter(value);
                gpuImageSaturationFilter.setBitmapSize(src.getWidth(), src.getHeight());
                return gpuImageSaturationFilter;
            }

            if ("sharpness2".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // A weaker scale than sharpness: 0.5 becomes 0.24.
                value *= 0.48f;
                GPUImageSharpenFilter gpuImageSaturationFilter = new GPUImageSharpenFilter(value);
                gpuImageSaturationFilter.setBitmapSize(src.getWidth(), src.getHeight());
                return gpuImageSaturationFilter;
            }

            if ("contrast".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // Maps −1..1 to a contrast of 0.775..1.225 with 1.0 at the centre. For example, −1
                // gives 0 × 0.45 − 0.225 + 1 = 0.775, 0 gives 1.0, and 1 gives 1.225.
                value = (value + 1f) / 2f;
                value *= 0.45f;
                value = value - 0.225f + 1;
                return new GPUImageContrastFilter(value);
            }

            if ("contrast2".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // The five-argument Utils.range call is given the input interval −1..1 and the
                // output interval 0.7..1.3.
                value = (float) Utils.range(value, -1.0, 1.0, 0.7, 1.3);
                return new GPUImageContrastFilter(value);
            }

            if ("saturation".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // Shifts −1..1 to a saturation of 0..2, so 0 keeps the colours unchanged at 1, and
                // −1 gives 0.
                value += 1f;
                return  new GPUImageSaturationFilter(value);
            }

            if ("saturation_wide".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                value += 1f;
                return  new GPUImageSaturationFilter(value);
            }

            if ("chroma".equalsIgnoreCase(effect.getType())) {
                float[] hsl = effect.getHsl();

                // Needs both a warm and a cold value. With fewer than two entries, control falls
                // through to the later checks and ends at the pass-through filter.
                if(hsl != null && hsl.length >= 2) {
                    GPUImageChromaFilter chroma = new GPUImageChromaFilter();

                    chroma.setCentrePercentWarm(hsl[0]);
                    chroma.setCentrePercentCold(hsl[1]);

                    return chroma;
                }
            }

            if ("chroma_cold".equalsIgnoreCase(effect.getType())) {
                float hsl = effect.getValueFloat();

                GPUImageChromaFilter chroma = new GPUImageChromaFilter();
                // Sets only the cold centre and leaves the warm one at the filter's default;
                // chroma_warm below does the opposite.
                chroma.setCentrePercentCold(hsl);

                return chroma;
            }

            if ("chroma_warm".equalsIgnoreCase(effect.getType())) {
                float hsl = effect.getValueFloat();

                GPUImageChromaFilter chroma = new GPUImageChromaFilter();
                chroma.setCentrePercentWarm(hsl);

                return chroma;
            }


            if ("exposure".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                return new GPUImageExposureFilter(value);
            }


            if ("fade".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();

                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();

                PointF pointF = new PointF();
                // Raises the black point of the curve to value × 64 / 255, so a value of 1 lifts
                // pure black to about 0.251. The points (0.375, 0.375) and (1, 1) hold the mids
                // and whites in place.
                pointF.set(0.0f, value * 64f / 255f);

                PointF pointF1 = new PointF();
                pointF1.set(0.375f, 0.375f);

                PointF pointF2 = new PointF();
                pointF2.set(1f, 1f);

                curveFilter.setRgbCompositeControlPoints((new PointF[]{pointF, pointF1, pointF2}));

                return curveFilter;
            }

            // Runs only when the effect names a layer. It overlays that picture with a normal
            // blend; if the layer is empty or fails to load, control falls through.
            if ("blur".equalsIgnoreCase(effect.getType()) && !TextUtils.isEmpty(effect.getLayer())) {
                try {
                    String uri = effect.getLayer();

                    Bitmap bitmap = null;

                    if(src != null && !src.isRecycled()) {
                         bitmap = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(src.getWidth(), src.getHeight()));
                    } else {
                         bitmap = ImageLoader.getInstance().loadImageSync(uri);
                    }


                    GPUImageTwoInputFilter filterTwoInput = new GPUImageNormalBlendFilter();
                    if (bitmap != null) {
                        filterTwoInput.setBitmap(bitmap, true);
                        return filterTwoInput;
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }


            // Tints the midtones of each channel in proportion to the chosen colour, while the
            // composite RGB curve stays the identity.
            if ("color_tone".equalsIgnoreCase(effect.getType())) {

                float force = effect.getValueFloat();

                long colorLong = Long.parseLong(effect.getColor(), 16);

                int color = (int)colorLong;

                int r = Color.red(color);

                double rf = 1.0 * r / 255.0;
                double gf = 1.0 * Color.green(color) / 255.0;
                double bf = 1.0 * Color.blue(color) / 255.0;

                PointF l0 = new PointF(0f, 0f);
                PointF l1 = new PointF(0.25f, 0.25f);
                PointF l2 = new PointF(0.5f, 0.5f);
                PointF l3 = new PointF(0.75f, 0.75f);
                PointF l4 = new PointF(1f, 1f);

                PointF[] array = new PointF[]{l0, l1, l2, l3, l4};
                // The four arrays share the same PointF objects, and only index 2 of each channel
                // curve is replaced. The end and quarter points therefore stay on the diagonal in
                // every curve.
                PointF[] rcurve = new PointF[]{l0, l1, l2, l3, l4};
                PointF[] gcurve = new PointF[]{l0, l1, l2, l3, l4};
                PointF[] bcurve = new PointF[]{l0, l1, l2, l3, l4};

                // The midpoint output is 0.5 + channel × force × 0.25. A full red channel (1.0)
                // with force 1 lifts red's midpoint to 0.75, while a channel at 0 stays at 0.5.
                rcurve[2] = new PointF(0.5f, (float) (0.5f + rf * 0.5 * force * 0.5f));
                gcurve[2] = new PointF(0.5f, (float) (0.5f + gf * 0.5 * force * 0.5f));
                bcurve[2] = new PointF(0.5f, (float) (0.5f + bf * 0.5 * force * 0.5f));

                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(array);
                curveFilter.setRedControlPoints(rcurve);
                curveFilter.setGreenControlPoints(gcurve);
                curveFilter.setBlueControlPoints(bcurve);

                return curveFilter;
            }


            if ("color_tone2".equalsIgnoreCase(effect.getType())) {

                float force = effect.getValueFloat();

                long colorLong = Long.parseLong(effect.getColor(), 16);

                int color = (int)colorLong;

                int r = Color.red(color);

                double rf = 1.0 * r / 255.0;
                double gf = 1.0 * Color.green(color) / 255.0;
                double bf = 1.0 * Color.blue(color) / 255.0;

                PointF l0 = new PointF(0f, 0f);
                PointF l1 = new PointF(0.25f, 0.25f);
                PointF l2 = new PointF(0.5f, 0.5f);
                PointF l3 = new PointF(0.75f, 0.75f);
                PointF l4 = new PointF(1f, 1f);

                PointF[] array = new PointF[]{l0, l1, l2, l3, l4};
                PointF[] rcurve = new PointF[]{l0, l1, l2, l3, l4};
                PointF[] gcurve = new PointF[]{l0, l1, l2, l3, l4};
                PointF[] bcurve = new PointF[]{l0, l1, l2, l3, l4};

                // Twice the strength of color_tone: the midpoint output is 0.5 + channel × force ×
                // 0.5. A full channel with force 1 reaches 1.0, and a half channel with force 0.5
                // gives 0.625.
                rcurve[2] = new PointF(0.5f, (float) (0.5f + rf * force * 0.5f));
                gcurve[2] = new PointF(0.5f, (float) (0.5f + gf * force * 0.5f));
                bcurve[2] = new PointF(0.5f, (float) (0.5f + bf * force * 0.5f));

                GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();
                curveFilter.setRgbCompositeControlPoints(array);
                curveFilter.setRedControlPoints(rcurve);
                curveFilter.setGreenControlPoints(gcurve);
                curveFilter.setBlueControlPoints(bcurve);

                return curveFilter;
            }

            if ("skin_tone".equalsIgnoreCase(effect.getType())) {

                float value = effect.getValueFloat();

                long colorLong = Long.parseLong(effect.getColor(), 16);

                int color = (int)colorLong;

                // Blends the chosen colour over areas that match a fixed search colour, with the
                // effect value as the blend force.
                GPUImageSkinTone skinTone = new GPUImageSkinTone();
                skinTone.setBlendForce(value);
                skinTone.setBlendColor(color);
                skinTone.setHslSearchColor(Color.parseColor("#fe7200"));
                // When no sensitivity is saved, the colour search uses 0.2.
                skinTone.setHslSearchSensitivity(effect.getSensitivity() != null ? effect.getSensitivity().floatValue() : 0.2f);

                return skinTone;
            }

            if ("anaglyph".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                // The value becomes a small channel shift, so 1 gives 0.03 and 0.5 gives 0.015.
                value *= 0.03f;

                GPUImageAnaglifFilter gpuImageSaturationFilter = new GPUImageAnaglifFilter();
                gpuImageSaturationFilter.setShift(value);
                return gpuImageSaturationFilter;
            }

            if ("vignette".equalsIgnoreCase(effect.getType())) {
                float value = effect.getValueFloat();
                try {
                    // Only the size of the value matters: both −0.5 and 0.5 give an intensity of
                    // 127 after the int cast. The vignette bitmap is then overlay-blended onto the
                    // image.
                    Bitmap bitmap = VignetDrawable.createVignetBitmap(src, (int) (255f * Math.abs(value)), context);

                    if (bitmap != null) {
                        GPUImageOverlayBlendFilter gpuImageOverlayBlendFilter = new GPUImageOverlayBlendFilter();
                        gpuImageOverlayBlendFilter.setBitmap(bitmap);
                        return gpuImageOverlayBlendFilter;
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }

            if ("curves".equalsIgnoreCase(effect.getType())) {
                try {
                    GPUImageToneCurveFilter curveFilter = new GPUImageToneCurveFilter();

                    // Loads the named curve file through FilterStorage. When no file is found, the
                    // curve filter is still returned with its default points.
                    File file = FilterStorage.getFilterFile(effect.getAcv(), context);
                    if (file != null) {
                        curveFilter.setFromCurveFileInputStream(new FileInputStream(file));
                    }

                    return curveFilter;
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }

            // The same loading as curves, but into the HCL tone-curve filter.
            if ("curves_hcl".equalsIgnoreCase(effect.getType())) {
                try {
                    GPUImageHCLToneCurveFilter curveFilter = new GPUImageHCLToneCurveFilter();

                    File file = FilterStorage.getFilterFile(effect.getAcv(), context);
                    if (file != null) {
                        curveFilter.setFromCurveFileInputStream(new FileInputStream(file));
                    }

                    return curveFilter;
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }

            if ("grayscale".equalsIgnoreCase(effect.getType())) {
                return new GPUImageGrayscaleFilter();
            }

            // Blends a stored layer image onto the photo with one of the listed blend modes, after
            // rotating and flipping it.
            if ("blend".equalsIgnoreCase(effect.getType())) {
                try {
                    // By default the layer name is resolved by FilterStorage and turned into a
                    // file URI. A layer already given as a file URI is used unchanged.
                    String uri = "file://" + FilterStorage.getFilterFile(effect.getLayer(), context).getAbsolutePath();

                    if(effect.getLayer() != null && effect.getLayer().startsWith("file:/")) {
                        uri = effect.getLayer();
                    }

                    Bitmap tempbitmap = null;

                    if(src != null && !src.isRecycled()) {
                        tempbitmap = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(src.getWidth(), src.getHeight()));
                    } else {
                        tempbitmap = ImageLoader.getInstance().loadImageSync(uri);
                    }


                    // ScriptCreator.rotateTexture applies the saved rotation, flips, crop flag and
                    // content mode, with the source passed in as well.
                    Bitmap bitmap = ScriptCreator.rotateTexture(tempbitmap, effect.getLayerRotation(), effect.isLayerFlipHorizontal(), effect.isLayerFlipVertical(), effect.isCropable(), src, effect.getContentMode());

                    Matrix flip = new Matrix();
                    // Scaling y by −1 flips the layer upside down before it becomes the second
                    // texture of the blend.
                    flip.postScale(1f, -1f);
                    Bitmap flipbitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, true);

                    // The intermediate bitmap is recycled only when createBitmap produced a new
                    // one, so the flipped result is never freed here.
                    if(bitmap != null && bitmap != flipbitmap) {
                        bitmap.recycle();
                    }

                    GPUImageTwoInputFilter filterTwoInput = null;

                    // The mode is matched case-insensitively against ten names. An unmatched mode
                    // leaves the filter null, and control then falls through to the pass-through
                    // result.
                    if("screen".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageScreenBlendFilter();
                    if("multiply".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageMultiplyBlendFilter();
                    if("overlay".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageOverlayBlendFilter();
                    if("darken".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageDarkenBlendFilter();
                    if("lighten".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageLightenBlendFilter();
                    if("normal".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageNormalBlendFilter();
                    if("colorburn".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageColorBurnBlendFilter();
                    if("colordodge".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageColorDodgeBlendFilter();
                    if("hardlight".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageHardLightBlendFilter();
                    if("linearburn".equalsIgnoreCase(effect.getMode()))
                        filterTwoInput = new GPUImageLinearBurnBlendFilter();

                    if (filterTwoInput != null && flipbitmap != null) {
                        filterTwoInput.setBitmap(flipbitmap, true);
                        return filterTwoInput;
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }

            // Lifts shadows using a blurred 100×100 preview. The light barrier comes from the
            // measured brightness, the highlights are fixed at 1, and the effect value becomes the
            // shadow strength.
            if ("shadows".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    Bitmap blurBitmap = Blur.blur(bm, 10);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();

                    // Uses the same brightness-to-barrier mapping as the other preview-based
                    // branches; a mean of 0.5 gives 0.64.
                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    GPUImageHighlightShadowBlurFilter blendFilter = new GPUImageHighlightShadowBlurFilter();
                    if(blurBitmap != null && src != null) {
                        blendFilter.setBitmap(blurBitmap);

                        blendFilter.setLightBarier((float) detected);
                        blendFilter.setHighlights(1f);
                        blendFilter.setShadows(shadows);

                        return blendFilter;
                    } else{
                        return new GPUImageFilter();
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }

            // The same as shadows, but through GPUImageColorLightFilter, which also takes the
            // effect's hex colour.
            if ("color_shadows".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    Bitmap blurBitmap = Blur.blur(bm, 10);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();

                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    GPUImageColorLightFilter blendFilter = new GPUImageColorLightFilter();
                    if(blurBitmap != null && src != null) {
                        blendFilter.setBitmap(blurBitmap);

                        blendFilter.setLightBarier((float) detected);
                        blendFilter.setHighlights(1f);
                        blendFilter.setShadows(shadows);
                        blendFilter.setColor((int) Long.parseLong(effect.getColor(), 16));

                        return blendFilter;
                    } else{
                        return new GPUImageFilter();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Builds a 1×1 colour swatch and darken-blends it over the image. Darken keeps the
            // smaller value in each channel, so the swatch tints only the bright areas.
            if ("color_highlights_blend".equalsIgnoreCase(effect.getType())) {
                try {

                    Bitmap container = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                    float force = effect.getValueFloat();

                    int color = (int) Long.parseLong(effect.getColor(), 16);

                    // A force of 0 gives pure white, which leaves a darken blend unchanged. A
                    // force of 1 gives the chosen colour, and 0.5 gives a colour halfway between
                    // the two.
                    int resultColor = ColorUtils.blendARGB(Color.WHITE, color, force);

                    Canvas canvasContainer = new Canvas(container);
                    canvasContainer.drawColor(resultColor);

                    GPUImageDarkenBlendFilter colorBlendFilter = new GPUImageDarkenBlendFilter();
                    colorBlendFilter.setBitmap(container);

                    return colorBlendFilter;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if ("color_shadows_blend".equalsIgnoreCase(effect.getType())) {
                try {

                    Bitmap container = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

                    float force = effect.getValueFloat();

                    int color = (int) Long.parseLong(effect.getColor(), 16);

                    // Starts from black instead of white. At force 0, lighten with black changes
                    // nothing, and higher forces push the dark areas toward the chosen colour.
                    int resultColor = ColorUtils.blendARGB(Color.BLACK, color, force);

                    Canvas canvasContainer = new Canvas(container);
                    canvasContainer.drawColor(resultColor);

                    GPUImageLightenBlendFilter colorBlendFilter = new GPUImageLightenBlendFilter();
                    colorBlendFilter.setBitmap(container);

                    return colorBlendFilter;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }


            // Uses the same blurred-preview setup as shadows, but turns the −1..1 value into a
            // signed highlights setting and sets shadows to 0.
            if ("highlights".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    Bitmap blurBitmap = Blur.blur(bm, 10);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();
                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    GPUImageHighlightShadowBlurFilter blendFilter = new GPUImageHighlightShadowBlurFilter();
                    if(blurBitmap != null && src != null) {
                        blendFilter.setBitmap(blurBitmap);

                        blendFilter.setLightBarier((float) detected);

                        // Map [-1, 1] to a signed highlight strength
                        shadows+=1;
                        shadows/=2f;
                        shadows = Utils.clampFloat(shadows, 0.00001f, 1f - 0.0001f);
                        // Worked values for the value v: −0.5 → 0.25 → 0.5; 0 → 0.5 → 1.0; 0.5 →
                        // 0.75 → 1 − 0.5 = 0.5 → −0.5. The left half of the range rises from about
                        // 0 to 1, and the right half goes from −1 back toward 0.
                        if(shadows > 0.5f)
                        {
                            shadows = 1f - (shadows - 0.5f) * 2f;
                            shadows *= -1f;
                        } else if(shadows <= 0.5f)
                        {
                            shadows *= 2f;
                        }

                        // A result of exactly 0 is nudged to 0.00001 before it is passed on.
                        // Shadows are set to 0, so only the highlights are adjusted.
                        blendFilter.setHighlights(shadows == 0 ? 0.00001f + shadows : shadows);
                        blendFilter.setShadows(0);

                        return blendFilter;
                    } else{
                        return new GPUImageFilter();
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            // Applies the same signed highlights mapping as highlights, through the colour-light
            // filter, and also passes the effect's hex colour.
            if ("color_highlights".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    Bitmap blurBitmap = Blur.blur(bm, 10);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();
                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    GPUImageColorLightFilter blendFilter = new GPUImageColorLightFilter();
                    if(blurBitmap != null && src != null) {
                        blendFilter.setBitmap(blurBitmap);

                        blendFilter.setLightBarier((float) detected);

                        shadows+=1;
                        shadows/=2f;
                        shadows = Utils.clampFloat(shadows, 0.00001f, 1f - 0.0001f);
                        if(shadows > 0.5f)
                        {
                            shadows = 1f - (shadows - 0.5f) * 2f;
                            shadows *= -1f;
                        } else if(shadows <= 0.5f)
                        {
                            shadows *= 2f;
                        }

                        blendFilter.setHighlights(shadows == 0 ? 0.00001f + shadows : shadows);
                        blendFilter.setShadows(0);
                        blendFilter.setColor((int) Long.parseLong(effect.getColor(), 16));

                        return blendFilter;
                    } else{
                        return new GPUImageFilter();
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            if ("noise".equalsIgnoreCase(effect.getType())) {
                try {
                    float noisePower = effect.getValueFloat();
                    // Scales the strength by 0.41, so 1 gives 0.41. Without a source bitmap the
                    // filter is not returned, and control falls through to the pass-through
                    // result.
                    noisePower *= 0.41f;
                    GPUImageNoiseFilter noiseFilter = new GPUImageNoiseFilter();
                    if (src != null) {
                        noiseFilter.setImageSize(src.getWidth(), src.getHeight());
                        noiseFilter.setPower(noisePower);
                        return noiseFilter;
                    }
                } catch (Throwable err) {
                    err.printStackTrace();
                }
            }

            if ("clarity".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    // Uses a smaller blur radius (3) than the shadows branches (10). Unlike those
                    // branches, this one returns the clarity filter directly, without a second
                    // null check.
                    Bitmap blurBitmap = Blur.blur(bm, 3);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();

                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    GPUImageClarityFilter blendFilter = new GPUImageClarityFilter();

                    blendFilter.setBitmap(blurBitmap);

                    blendFilter.setLightBarier((float) detected);
                    blendFilter.setHighlights(1f);
                    blendFilter.setShadows(shadows);

                    return blendFilter;
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            if ("hdr_nature".equalsIgnoreCase(effect.getType())) {

                // Builds a composite HDR look by calling createFilter again on six derived
                // effects, each with its own share of the value.
                double value = effect.getValueFloat();
                List<GPUImageFilter> filters = new ArrayList<>();

                // With a value of 1 the shares are 0.5, 0.3, 0.15, 0.15, 0.2 and 0.2. After each
                // branch's own scaling, brightness2 becomes 0.15 × 0.18 = 0.027, and fade lifts
                // black to 0.2 × 64 / 255 ≈ 0.05.
                filters.add((createFilter(new Effect("hdr_for_nature", 0.5 * value), src, context)));
                filters.add((createFilter(new Effect("clarity", 0.3 * value), src, context)));
                filters.add((createFilter(new Effect("exposure", 0.15 * value), src, context)));
                filters.add((createFilter(new Effect("brightness2", 0.15 * value), src, context)));
                filters.add((createFilter(new Effect("contrast2", 0.2 * value), src, context)));
                filters.add((createFilter(new Effect("fade", 0.2 * value), src, context)));

                // The group is returned nested. createGpuFilter flattens it later, when it unrolls
                // each effect's filter.
                return new GPUImageFilterGroup(filters);
            }

            if ("hdr_for_nature".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    GPUImageHighlightShadowBlurFilterHDR blendFilter = new GPUImageHighlightShadowBlurFilterHDR();

                    // Uses the full-size source as the second texture, not a blurred preview. The
                    // barrier is fixed at 0.76 and the highlights at 0.001.
                    blendFilter.setBitmap(src);

                    blendFilter.setLightBarier(0.76f);
                    blendFilter.setHighlights(0.001f);
                    blendFilter.setShadows(shadows);

                    return blendFilter;
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            if("hdr".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    GPUImageHighlightShadowBlurFilterHDR blendFilter = new GPUImageHighlightShadowBlurFilterHDR();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    // Uses a 100×100 preview blurred with radius 3. The filter's barrier is fixed
                    // at 0.76 and its highlights at 0, so only the effect value changes the
                    // result.
                    Bitmap bm = Bitmap.createScaledBitmap(src, 100, 100, true);
                    Bitmap blurBitmap = Blur.blur(bm, 3);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();
                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    blendFilter.setBitmap(blurBitmap);

                    blendFilter.setLightBarier(0.76f);
                    blendFilter.setHighlights(0);
                    blendFilter.setShadows(shadows);

                    return blendFilter;
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

            if ("noisereduction".equalsIgnoreCase(effect.getType())) {
                try {

                    float shadows = effect.getValueFloat();

                    GPUImageFaceBlurFilter blendFilter = new GPUImageFaceBlurFilter();

                    if(src == null || src.isRecycled()) {
                        return new GPUImageFilter();
                    }

                    // Uses a larger 200×200 preview than the other branches, so the blurred
                    // texture keeps more detail.
                    Bitmap bm = Bitmap.createScaledBitmap(src, 200, 200, true);
                    Bitmap blurBitmap = Blur.blur(bm, 3);

                    if (blurBitmap != null && blurBitmap != bm) {
                        bm.recycle();
                    }

                    if (blurBitmap == null) {
                        return new GPUImageFilter();
                    }

                    double contrastBrightness = 0;
                    for (int x = 0; x < blurBitmap.getWidth(); x++){
                        for (int y = 0; y < blurBitmap.getHeight(); y++){

                            int color = blurBitmap.getPixel(x,y);

                            int r = Color.red(color);
                            int g = Color.green(color);
                            int b = Color.blue(color);

                            double brightness = ((double)r + (double)g + (double)b) / 3.0 * 1.0 / 255.0;

                            contrastBrightness += brightness;

                        }
                    }
                    contrastBrightness /= blurBitmap.getWidth() * blurBitmap.getHeight();
                    double detected = Math.min(Math.max(0.0, 1.0 - contrastBrightness + 0.14), 1.0);

                    blendFilter.setBitmap(blurBitmap);

                    blendFilter.setLightBarier((float) detected);
                    blendFilter.setHighlights(1f);
                    // Higher values lower the shadows parameter: 0 gives 1, 0.5 gives 0.575, and 1
                    // gives 0.15.
                    blendFilter.setShadows(1f - (shadows * 0.85f));

                    return blendFilter;
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }
            }

        } catch (Throwable err) {
            // Any error escaping the branches above is logged here, and the method still returns a
            // usable filter.
            err.printStackTrace();
        }

        // Reached for unknown types and for every branch that falls through. An identity filter
        // keeps the chain valid.
        return new GPUImageFilter();
    }

    public void applayFilter(Filter filter, GPUImage gpuImage, Context context) {
        // Builds the chain from the GPUImage's current source bitmap and installs it, using the
        // default flag of true.
        gpuImage.setFilter(createGpuFilter(filter, gpuImage.getBitmapSrc(), context));
        // Asks the JVM for a collection after the filter swap, since building the chain can
        // allocate many temporary bitmaps.
        System.gc();
    }

    public void applayFilter(Filter filter, GPUImage gpuImage, Context context, boolean applay) {
        // Same as the overload above, but passes the caller's flag through to createGpuFilter.
        gpuImage.setFilter(createGpuFilter(filter, gpuImage.getBitmapSrc(), context, applay));
        System.gc();
    }

    public GPUImageFilter createGpuFilter(Filter filter, Bitmap bitmap, Context context) {
        // Uses true as the default flag.
        return createGpuFilter(filter, bitmap, context, true);
    }

    public GPUImageFilter createGpuFilter(Filter filter, Bitmap bitmap, Context context, boolean filterFlatFilters) {
        // A missing filter, a missing effect list or an empty list all yield one identity filter
        // instead of an empty group.
        if (filter == null) return new GPUImageFilter();

        if (filter.getEffects() == null) return new GPUImageFilter();

        if (filter.getEffects().size() <= 0) return new GPUImageFilter();

        List<GPUImageFilter> filters = new ArrayList<>();

        for (Effect effect : filter.getEffects()) {
            // Effects are turned into filters in list order. A failed effect contributes its
            // pass-through filter, so it does not stop the others.
            GPUImageFilter effectFilter = createFilter(effect, bitmap, context);

            // Nested groups, such as the one hdr_nature returns, are expanded recursively into
            // their leaf filters and appended in order. The final group therefore has only one
            // level.
            List<GPUImageFilter> filterList = GpuImageFilterUnGroup.INSTANCE.unrollingGroupsRecursive(effectFilter);

            filters.addAll(filterList);
        }

        if(filterFlatFilters) {
            // The flag decides only whether the list passes through sortFilters, which keeps the
            // given order.
            sortFilters(filters);
        }

        // Each leaf filter in the group runs in sequence, so the effects apply in the order the
        // Filter lists them.
        return new GPUImageFilterGroup(filters);
    }

}
