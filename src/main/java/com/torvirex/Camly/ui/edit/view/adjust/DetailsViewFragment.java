/*
 * Adjust panel for the details effect, recorded as a "clarity" action. On the first percentage
 * update it builds a small blurred copy of the source image and uses its average brightness to set
 * the filter's light barrier. Every update after that sets shadows to 1.5 times the percent. The
 * mask setup hides the seek bar, applies full strength and configures the finger brush, so the
 * user paints where the effect shows. onCancel recycles the blurred copy.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.TutorialDetailsActivity;
import com.torvirex.Camly.ui.edit.view.retouch.AdditionalProgressBarController;

import jp.co.cyberagent.android.gpuimage.GPUImageClarityFilter;

public class DetailsViewFragment extends BasePercentViewFragment {
    /**
     * Scales both the filter's shadows and the recorded action amount; at percent 1 the shadows
     * value is 1.5.
     */
    public static final float SCALE_PERCENRT = 1.5f;
    private GPUImageClarityFilter filter;
    private Bitmap bitmapBlur;

    public DetailsViewFragment(Context context) {
        super(context);
    }

    public DetailsViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_retouch_tooth;
    }

    @Override
    protected void updatePercentage(float percent) {


        // One-time setup that runs only while both the filter and the blur bitmap are null and the
        // source bitmap exists and is not recycled; later calls reuse both.
        if (filter == null && bitmapBlur==null && gpuImage!=null && gpuImage.getBitmapSrc()!=null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageClarityFilter();
            // Scales to a fixed 100x100 regardless of aspect ratio, which keeps the blur and the
            // per-pixel loop below small.
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100,100,true);
            Bitmap tmp = Blur.blur(bitmapBlur, 3);
            // The old scaled bitmap is recycled only when Blur.blur returned a different, non-null
            // bitmap.
            if(tmp!=null && tmp!=bitmapBlur){
                bitmapBlur.recycle();
            }
            bitmapBlur = tmp;
            filter.setBitmap(bitmapBlur);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            // S accumulates each pixel's channel mean on a 0 to 1 scale, then is divided by the
            // pixel count to give the average brightness.
            double S = 0.0;
            for (int x=0; x<bitmapBlur.getWidth(); x++){
                for (int y=0; y<bitmapBlur.getHeight(); y++){
                    int color = bitmapBlur.getPixel(x,y);
                    S+=1d*(Color.red(color) + Color.green(color) + Color.blue(color)) / 3 / 255;
                }
            }
            S/= bitmapBlur.getWidth() * bitmapBlur.getHeight() ;
            // For example, an average of 0.5 gives 0.64, while an average of 0.1 gives 1.04, which
            // is clamped to 1.
            double light = 1d - S + 0.14;
            light = Math.max(0d, light);
            light = Math.min(1d, light);
            filter.setLightBarier((float)light);
            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);


        }

        // Reapplies the filter and blur bitmap on each update with highlights fixed at 1; for
        // example, percent 0.4 gives shadows of 0.6.
        if(filter!=null) {
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);
            filter.setHighlights(1f);
            filter.setShadows(SCALE_PERCENRT * percent);
        }
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_adjust_details);
        // The seek bar fills from zero, and the tool is marked as purchasable by subscription.
        getSeekBar().setFromZero(true);
        setPurchaseBySubscription(true);


        // The info button calls resetShowSettings before showing the tutorial.
        findViewById(R.id.infoButton).setOnClickListener(v -> {
            TutorialDetailsActivity t = new TutorialDetailsActivity(getContext());
            t.resetShowSettings();
            t.show();
        });
    }

    @Override
    public void initMaskFilter(){
        super.initMaskFilter();

        // Hides the seek bar's container, then forces the percent to 1 and applies it, so the
        // effect runs at full strength and is limited by the painted mask.
        paintViewController.hideMasksFilters();

        ((ViewGroup)getSeekBar().getParent()).setVisibility(View.GONE);
        getSeekBar().setPercent(1);
        updatePercentage(1);

        paintViewController.fingerSizeChoicer.setVisibility(View.GONE);
        paintViewController.fingerInver.setVisibility(View.GONE);
        paintViewController.fingerAreaVisiblility.setVisibility(View.GONE);


        // Clears isLoadOldMask before selecting the finger tool through onClick.
        paintViewController.isLoadOldMask = false;
        paintViewController.onClick(paintViewController.fingerView);



        // Fixed brush settings: flow 0.1, and a maximum radius of 0.35 inch converted to pixels
        // with the display metrics.
        paintViewController.paintControllerFinger.flow = 0.1;
        paintViewController.paintControllerFinger.fixedRadiusMaxScreenSize = ((double) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.35f, getContext().getResources().getDisplayMetrics()));
        paintViewController.paintControllerFinger.radiusPercent = 0.5f;
        paintViewController.paintControllerFinger.radiusExternalPercent = 1f;
        paintViewController.paintControllerFinger.isEraseModeIgnoreFlow = true;
        paintViewController.paintControllerFinger.isHelpShowNeed = false;



        paintViewController.paintControllerFinger.setAreaVisibility(false);
        paintViewController.paintControllerFinger.setTouchVisible(true);


    }

    @Override
    public void show(EditActivity activity) {
        super.show(activity);
        // Shows the tutorial every time the panel opens, then attaches an
        // AdditionalProgressBarController.
        new TutorialDetailsActivity(getContext()).show();
        
        new AdditionalProgressBarController(this)
                .add();
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Maps the percent from [0,1] to [-1,1] and scales it by 1.5; for example, 1 gives 1.5 and
        // 0.5 gives 0.
        return new AdjustAction("clarity", (getSeekBar().getPercent() * 2 - 1) * SCALE_PERCENRT,getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.".concat("Details");
    }

    @Override
    protected boolean isPaintTutorialAnimationNeed() {
        return false;
    }

    @Override
    protected void onCancel() {
        // Recycles the blurred copy built in updatePercentage.
        super.onCancel();
        if(bitmapBlur!=null){
            bitmapBlur.recycle();
        }
    }
}
