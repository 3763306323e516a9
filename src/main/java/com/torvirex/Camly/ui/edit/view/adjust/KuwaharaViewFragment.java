/*
 * Adjust panel for the "kuwahara" effect. The seek bar value is applied on a background
 * ExecutorQueue through FilterApplyer to a copy of the source bitmap. The result is then shown
 * through a two-input GPU filter whose shader outputs only the second texture. init starts the
 * queue and creates RenderScript, and onDetachedFromWindow cancels and destroys them. Only the
 * newest pending value is processed, and a repeat of the last applied value is skipped.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.RenderScript;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer;
import com.torvirex.Camly.utils.ExecutorQueue;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class KuwaharaViewFragment extends BasePercentViewFragment {

    public static final double RADIUS_PERCENT = 0.004;

    public KuwaharaViewFragment(Context context) {
        super(context);
    }

    public KuwaharaViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KuwaharaViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private GPUImageTwoInputFilter filter;
    private ExecutorQueue executorQueue;
    /**
     * Stays null if creation throws; it is then passed on to FilterApplyer as null.
     */
    private RenderScript renderScript;
    private GPUImage gpuImageTemp;

    /**
     * -1 lies outside the seek bar's 0..1 range, so the first real value always runs.
     */
    private float oldPercent = -1;

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("kuwahara",
                getSeekBar().getPercent(),
                getContext()
        );
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Kuwahara";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_noise);

        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0.5);
        getSeekBar().setFromZero(true);

        executorQueue = new ExecutorQueue();
        executorQueue.start();

        try{
            renderScript = RenderScript.create(getContext());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        gpuImageTemp = new GPUImage(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try{
            if (executorQueue != null) executorQueue.cancel();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try{
            if (renderScript != null) renderScript.destroy();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the current bar value as soon as an image arrives.
     */
    @Override
    protected void onImageSetted() {
        updatePercentage((float) getSeekBar().getPercent());
    }

    @Override
    protected void updatePercentage(final float percentage) {
        if (oldPercent == percentage) {
            return;
        }
        if (filter == null) {
            // shows the second input (the processed bitmap) as is
            filter = new GPUImageTwoInputFilter(
                    "varying highp vec2 textureCoordinate;\n" +
                            " varying highp vec2 textureCoordinate2;\n" +
                            "\n" +
                            " uniform sampler2D inputImageTexture;\n" +
                            " uniform sampler2D inputImageTexture2;\n" +
                            "\n" +
                            " void main()\n" +
                            " {\n" +
                            "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                            "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                            "\n" +
                            "   gl_FragColor = textureColor2;\n" +
                            " }"
            );
        }

        // Returns before oldPercent is stored, so the same value is tried again once a source
        // exists.
        if (gpuImage.getBitmapSrc() == null) return;
        oldPercent = percentage;
        // drop a pending run so only the latest value is processed
        if (runnable != null) {
            executorQueue.remove(runnable);
        }
        // Runs on the queue thread. It builds a one-effect Filter whose value is the raw
        // percentage, applies it to a mutable ARGB_8888 copy of the source, then makes the result
        // the second shader input and re-renders.
        runnable = new Runnable() {
            @Override
            public void run() {
                float maxSize = percentage * Math.max(
                        gpuImage.getBitmapSrc().getWidth(),
                        gpuImage.getBitmapSrc().getHeight());
            Effect effect = new Effect();
            effect.setType("kuwahara");
            effect.setValue((double) percentage);
            Filter filterEffect = new Filter();
            filterEffect.setName("kuwahara");
            filterEffect.getEffects().add(effect);
            result = gpuImage.getBitmapSrc().copy(Bitmap.Config.ARGB_8888, true);
            result = new FilterApplyer().applyFilter(filterEffect, result, gpuImageTemp, renderScript, getContext());
                gpuImage.setFilter(filter);
                filter.setBitmap(result);
                gpuImage.requestRender();
            }
        };
        executorQueue.add(runnable);
    }

    /**
     * Written by the queued task and read only there.
     */
    private Bitmap result;
    private Runnable runnable;

}
