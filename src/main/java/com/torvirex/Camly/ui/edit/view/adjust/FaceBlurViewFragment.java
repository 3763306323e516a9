/*
 * Noise-reduction panel built on GPUImageFaceBlurFilter. Its first update builds a blurred 200x200
 * copy of the source and uses its average brightness to set the light barrier. Every update sets
 * shadows to 1 - 0.85 times the percent. The blurred copy is recycled on cancel, and the action
 * records the raw percent as "noisereduction".
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageFaceBlurFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FaceBlurViewFragment extends BasePercentViewFragment {

    public FaceBlurViewFragment(Context context) {
        super(context);
    }

    public FaceBlurViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceBlurViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_face_blur);
        // Sets up a 10-item seek bar that starts at 0 and fills from zero.
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0d);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected void onImageSetted() {
    }

    private GPUImageFaceBlurFilter filter;
    private Bitmap bitmapBlur;
    private GPUImageFilterGroup mixFilter;


    @Override
    protected void updatePercentage(float percent) {
        // One-time setup while both the filter and the blur bitmap are null and the source bitmap
        // is usable, at 200x200 here.
        if (filter == null && bitmapBlur==null && gpuImage.getBitmapSrc()!=null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageFaceBlurFilter();
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 200,200,true);
            Bitmap tmp = Blur.blur(bitmapBlur, 3);
            if(tmp!=null && tmp!=bitmapBlur){
                bitmapBlur.recycle();
            }
            bitmapBlur = tmp;
            filter.setBitmap(bitmapBlur);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            double S = 0.0;
            for (int x=0; x<bitmapBlur.getWidth(); x++){
                for (int y=0; y<bitmapBlur.getHeight(); y++){
                    int color = bitmapBlur.getPixel(x,y);
                    S+=1d*(Color.red(color) + Color.green(color) + Color.blue(color)) / 3 / 255;
                }
            }
            S/= bitmapBlur.getWidth() * bitmapBlur.getHeight() ;
            // For example, an average brightness of 0.3 gives 0.84; averages below 0.14 push the
            // value above 1, where it is clamped.
            double light = 1d - S + 0.14;
            light = Math.max(0d, light);
            light = Math.min(1d, light);
            filter.setLightBarier((float)light);
            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);


        }

        if(filter!=null && gpuImage!=null) {
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);
            filter.setHighlights(1f);
            // Percent 0 gives shadows 1, 0.5 gives 0.575 and 1 gives 0.15.
            filter.setShadows(1.0f - 0.85f * percent);
        }


    }

    @Override
    protected void onCancel() {
        super.onCancel();
        if(bitmapBlur!=null){
            bitmapBlur.recycle();
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("noisereduction", getSeekBar().getPercent(),getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("ReduceNoise");
    }
}
