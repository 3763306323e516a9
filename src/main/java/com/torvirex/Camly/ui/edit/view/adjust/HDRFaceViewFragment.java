/*
 * An HDR adjustment screen built on BasePercentViewFragment, where the seek bar fades the image
 * from its original look to a full-strength HDR version. On the first updatePercentage() call, it
 * installs an alpha-blend GPU filter and starts a thread that runs the full "hdr_nature" effect
 * once. When that finishes, the main thread reapplies the filter and the current percent; after
 * that, each seek bar change only sets the blend mix. Applying records an AdjustAction at the
 * chosen percent. The volatile cancelled flag stops a finished background result from being used
 * after cancel.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;

public class HDRFaceViewFragment extends BasePercentViewFragment {

    private GPUImageAlphaBlendFilter filterAlpha;
    private Filter filterInstance = null;
    /**
     * Written by the background thread and read on the main thread, hence volatile; it stays null
     * until the HDR pass completes.
     */
    private volatile Bitmap filtered = null;
    private volatile boolean cancelled = false;

    private Bitmap bitmapBlur;

    public HDRFaceViewFragment(Context context) {
        super(context);
    }

    public HDRFaceViewFragment(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public HDRFaceViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The saved action reruns "hdr_nature" at the seek bar's fraction instead of reusing the
     * preview blend.
     */
    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("hdr_nature", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.HDR";
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_hdr);
        // Starts at zero, so the first preview equals the original; the seek bar is marked as
        // counting from zero and given ten items.
        getSeekBar().setPercent(0.0d);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);

        // A stored settings flag makes this tool subscription-only.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_hdr_paid", false))
            setPurchaseBySubscription(true);
    }

    @Override
    protected void onApplay() {
        super.onApplay();
    }

    /**
     * Marks the screen cancelled first, then recycles any finished HDR bitmap. A background pass
     * still running sees the flag and recycles its own result.
     */
    @Override
    protected void onCancel() {
        super.onCancel();
        cancelled = true;

        if (bitmapBlur != null) {
            bitmapBlur.recycle();
        }

        if (filtered != null && !filtered.isRecycled()) {
            filtered.recycle();
        }
    }

    @Override
    protected void onImageSetted() {

    }

    @Override
    public void show(final EditActivity activity) {
        super.show(activity);
    }

    @Override
    protected void updatePercentage(float percent) {
        // The blend filter is built only once, and only while the activity has a usable bitmap;
        // later calls skip straight to the mix update.
        if (filterAlpha == null && activity != null && activity.getBitmap() != null && !activity.getBitmap().isRecycled()) {

            cancelled = false;
            filterAlpha = new GPUImageAlphaBlendFilter();
            gpuImage.setFilter(filterAlpha);
            // The activity bitmap is the blend bitmap until the HDR result replaces it below.
            filterAlpha.setBitmap(activity.getBitmap());

            // Build the full-strength HDR image in the background, then blend it by the seek bar percent
            new Thread() {
                @Override
                public void run() {
                    filterInstance = new Filter();
                    filterInstance.setName("");
                    // Strength 1.0 gives the full effect; the seek bar percent controls how much
                    // of it is blended in.
                    filterInstance.getEffects().add(new Effect("hdr_nature", 1.0f * 1.0d));
                    filtered = new FilterApplyer().applayFilter(filterInstance, activity.getBitmap().copy(Bitmap.Config.ARGB_8888, true), getContext(), false);

                    // If the user cancelled during the slow filter pass, the result is discarded
                    // and nothing is posted.
                    if (cancelled) {
                        if (filtered != null && !filtered.isRecycled()) {
                            filtered.recycle();
                        }
                        return;
                    }

                    filterAlpha.setBitmap(filtered);

                    // Reinstalls the filter on the main thread and replays the current percent, so
                    // a position chosen while the HDR image was being built takes effect.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) return;
                            gpuImage.setFilter(filterAlpha);
                            updatePercentage((float) getSeekBar().getPercent());
                        }
                    });
                }

            }.start();
        }

        // Until the HDR image exists, seek bar changes are ignored; the replay above catches up.
        if (filterAlpha == null || filtered == null) return;

        // A mix of 0 shows the original and 1 shows the full HDR image; 0.3, for example, blends
        // in 30% of the effect.
        filterAlpha.setMix(percent);
    }
}
