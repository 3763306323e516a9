/*
 * A seek-bar adjust tool that previews a Kuwahara-style "anisotropicBlur" effect and records it as
 * an AdjustAction. init starts a background ExecutorQueue, RenderScript and a scratch GPUImage,
 * and onDetachedFromWindow cancels the queue and destroys RenderScript. Each new percentage posts
 * a job that copies the source bitmap and runs it through FilterApplyer. The job then shows the
 * result through a two-input GPU filter that draws its second texture unchanged.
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

public class AnisotropicBlurViewFragment extends BasePercentViewFragment {
    public static final double RADIUS_PERCENT = 0.004;
    private GPUImageTwoInputFilter filter;
    private Bitmap result;
    private GPUImage gpuImageTemp;
    private Runnable runnable;
    private ExecutorQueue executorQueue;
    /**
     * Set to -1 so that the first updatePercentage call is not skipped as a repeat of the current
     * value.
     */
    private float oldPercent = -1;

    public AnisotropicBlurViewFragment(Context context) {
        super(context);
    }

    public AnisotropicBlurViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnisotropicBlurViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Kuwahara";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_noise);
        // The seek bar is split into 10 steps and starts at 0.5, and that value becomes the first
        // preview once an image arrives.
        getSeekBar().setCountItems(10);

        double def = 0.5;
        getSeekBar().setPercent(def);

        getSeekBar().setFromZero(true);

        // The queue has to be running before updatePercentage posts work to it, which happens
        // after init.
        executorQueue = new ExecutorQueue();
        executorQueue.start();

        try {
            // If creation fails, the error is only logged and renderScript stays null; the preview
            // jobs then pass that null to FilterApplyer.
            renderScript = RenderScript.create(getContext());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        gpuImageTemp = new GPUImage(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Each teardown step has its own try, so a failure in cancelling the queue does not stop
        // RenderScript from being destroyed.
        try {
            if (executorQueue != null) {
                executorQueue.cancel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (renderScript != null) {
                renderScript.destroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The recorded action uses the same type string and seek-bar percent as the preview, so
        // replaying the history gives the same effect.
        return new AdjustAction("anisotropicBlur",
                getSeekBar().getPercent(), getContext());
    }


    private RenderScript renderScript;


    @Override
    protected void onImageSetted() {
        // Renders the current seek-bar value as soon as a bitmap is available.
        updatePercentage((float) getSeekBar().getPercent());
    }

    @Override
    protected void updatePercentage(final float percentage) {
        // Repeated calls with an unchanged value are dropped, which avoids queueing duplicate
        // renders while the user drags the bar.
        if (oldPercent == percentage) {
            return;
        }
        // The display shader is built once and then reused for every later percentage.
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
                            " }");
        }

        if (gpuImage.getBitmapSrc() != null) {
            // oldPercent changes only when there is a source bitmap, so calls made before the
            // image arrives do not block the later call from onImageSetted.
            oldPercent = percentage;


            if (runnable != null) {
                // The still-pending job for the previous value is removed from the queue, so quick
                // drags tend to render only the latest percentage.
                executorQueue.remove(this.runnable);
            }

            runnable = new Runnable() {
                @Override
                public void run() {
                    Math.max(
                            gpuImage.getBitmapSrc().getWidth(),
                            gpuImage.getBitmapSrc().getHeight());


                    Effect effect = new Effect();
                    effect.setType("anisotropicBlur");
                    // The raw seek-bar fraction is stored as the effect value, for example 0.5 at
                    // the default position.
                    effect.setValue((double) percentage);

                    Filter filter = new Filter();
                    filter.setName("anisotropicBlur");
                    filter.getEffects().add(effect);

                    // A mutable ARGB_8888 copy is made so that FilterApplyer works on a copy and
                    // the source bitmap stays unchanged.
                    result = gpuImage.getBitmapSrc().copy(Bitmap.Config.ARGB_8888, true);

                    result = new FilterApplyer().applyFilter(filter, result, gpuImageTemp, renderScript, getContext());

                    // The pass-through filter is installed, the processed bitmap is set as its
                    // second texture, and then a redraw is requested.
                    gpuImage.setFilter(AnisotropicBlurViewFragment.this.filter);
                    AnisotropicBlurViewFragment.this.filter.setBitmap(result);
                    gpuImage.requestRender();
                }
            };

            executorQueue.add(runnable);
        }
    }
}
