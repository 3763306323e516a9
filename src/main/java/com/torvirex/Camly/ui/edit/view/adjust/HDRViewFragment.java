/*
 * Runs an HDR adjust screen driven by a percent slider. The first slider update builds a blurred
 * 100x100 thumbnail of the source and turns its average brightness into a light threshold for a
 * highlight/shadow filter. Every update then installs that filter and sets its shadows to the
 * slider value. Applying is gated by a controller that show() creates, so show() has to run before
 * onApplay(). Cancelling recycles the thumbnail and hides that controller.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHighlightShadowBlurFilterHDR;

public class HDRViewFragment extends BasePercentViewFragment {

    public HDRViewFragment(Context context) {
        super(context);
    }

    public HDRViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDRViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ShopNotifyControllerOnlyPro shopController;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.HDR";
    }

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_hdr);
        // The slider starts at 0 and has an item count of 10.
        getSeekBar().setPercent(0);

        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);
    }

    @Override
    protected void onApplay() {
        // Returns without applying when the controller's checkForApply rejects the apply view;
        // shopController is only assigned in show().
        if (!shopController.checkForApply(applayView)) return;
        super.onApplay();
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Records the adjustment under the key "hdr" with the slider's current percent.
        return new AdjustAction("hdr", getSeekBar().getPercent(), getContext());
    }

    private GPUImageHighlightShadowBlurFilterHDR filter;

    @Override
    protected void updatePercentage(float percent) {

        // One-time setup. It runs only while neither the filter nor the thumbnail exists and the
        // source is present and not recycled; otherwise filter stays null and the block below does
        // nothing.
        if (filter == null && bitmapBlur == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {

            filter = new GPUImageHighlightShadowBlurFilterHDR();
            // Squashed to 100x100 whatever the aspect ratio, which keeps the brightness loop to
            // 10,000 pixel reads.
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100,100, true);
            Bitmap tmp = Blur.blur(bitmapBlur, 3);
            // The scaled copy is freed only when blur returned a different, non-null bitmap.
            if (tmp != null && tmp != bitmapBlur) bitmapBlur.recycle();
            bitmapBlur = tmp;

            filter.setBitmap(bitmapBlur);
            Log.e("TAG_", "bitmap created " + bitmapBlur);

            double light = 0;
            for (int x=0; x < bitmapBlur.getWidth(); x++) {
                for (int y=0; y < bitmapBlur.getHeight(); y++) {

                    int pix = bitmapBlur.getPixel(x, y);

                    int red = Color.red(pix);
                    int green = Color.green(pix);
                    int blue = Color.blue(pix);

                    // Adds this pixel's brightness, the mean of its three channels scaled to 0..1.
                    light = light + (red + green + blue) * 1.0 / 3.0 / 255.0;
                }
            }



            // Mean brightness in 0..1 is inverted, raised by 0.14 and clamped. A mean of 0.6 gives
            // 0.54, and a mean of 0.1 gives 1.04, clamped to 1.
            light = light / (bitmapBlur.getWidth() * bitmapBlur.getHeight());
            light = 1 - light;
            light = light + 0.14;
            light = Math.max(0, light);
            light = Math.min(1, light);

            filter.setLightBarier((float)light);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);

        }


        // Every update re-installs the filter on gpuImage and binds the thumbnail again before
        // setting shadows to the slider percent.
        if (filter != null) {
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);
            filter.setShadows(percent);
        }
    }

    private Bitmap bitmapBlur;
    private GPUImageFilterGroup mixFilter;

    @Override
    protected void onImageSetted() {

    }

    @Override
    protected void onCancel() {
        super.onCancel();

        if (bitmapBlur!=null)
            bitmapBlur.recycle();

        if (shopController != null) {
            shopController.hide();
        }
    }

    @Override
    public void show(EditActivity activity) {
        super.show(activity);

        // A new controller is created on each show and shown in the activity's main layout.
        shopController = new ShopNotifyControllerOnlyPro();
        shopController.show(activity.getMainLayout());
    }
}
