/*
 * Noise panel that, on its first bitmap, runs DrawProcess on a background thread to paint a
 * circle-based rendering of the image. Each intermediate canvas is pushed into a two-input GPU
 * filter whose shader outputs only the second texture. updatePercentage is empty, so the seek bar
 * value reaches only the recorded "dots" action.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class DotsViewFragment extends BasePercentViewFragment {

    public DotsViewFragment(Context context) {
        super(context);
    }

    public DotsViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_noise);
        // Sets up a 10-item seek bar that starts at 0.5 and fills from zero.
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0.5d);
        getSeekBar().setFromZero(true);
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);

        // isFirstStart, declared further down, lets the rendering thread start only once per
        // instance.
        if(isFirstStart==false)return;
        isFirstStart = false;

        new Thread() {
            @Override
            public void run() {
                // Raises the rendering thread's priority to 9, near the maximum of 10.
                Thread.currentThread().setPriority(9);

                // The shader ignores the first input and outputs the second texture's colour, so
                // the preview shows only the painted bitmap.
                final GPUImageTwoInputFilter filter = new GPUImageTwoInputFilter("varying highp vec2 textureCoordinate;\n" +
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
                gpuImage.setFilter(filter);


                // exec runs synchronously on this background thread; its updateImage override
                // pushes the canvas bitmap into the filter and requests a render.
                new DrawProcess(bitmap){
                    @Override
                    public void updateImage(Bitmap bitmap) {
                        filter.setBitmap(bitmap, false);
                        gpuImage.requestRender();
                    }
                }.exec();
            }
        }.start();
    }

    boolean isFirstStart = true;

    @Override
    protected void updatePercentage(float percent) {
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Records the raw seek bar percent.
        AdjustAction action = new AdjustAction("dots", getSeekBar().getPercent(),getContext());
        return action;
    }
    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("Dots");
    }
}
