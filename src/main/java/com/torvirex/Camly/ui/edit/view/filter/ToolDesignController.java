/*
 * Builds the design tool panel and routes each tap to the matching editor screen or activity. Two
 * inflated panels, a base panel and a masks panel, are swapped in and out of the view given to
 * init, so only one is attached at a time. A mask tile's position in toolMask becomes the mask
 * index handed to MaskViewFragment. The anaglyph and fish-eye tools choose a distortion fragment
 * variant based on GPUImage.needsGalaxyYHack and supply an Adjuster that turns the slider
 * percentage into a filter parameter. init must run before any click, since it sets the activity,
 * the layout and every tool view.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.OldFilmViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.PixelizeViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.PrismaViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SingleToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.VignetViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ZoomBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.design.Adjuster;
import com.torvirex.Camly.ui.edit.view.design.DistortionViewFragment;
import com.torvirex.Camly.ui.edit.view.design.DistortionViewFragmentGalexyY;
import com.torvirex.Camly.ui.edit.view.design.ElipseViewFragment;
import com.torvirex.Camly.ui.edit.view.design.FingerViewFragment;
import com.torvirex.Camly.ui.edit.view.design.FishEyeDistortionViewFragment;
import com.torvirex.Camly.ui.edit.view.design.FishEyeDistortionViewFragmentGalexyY;
import com.torvirex.Camly.ui.edit.view.design.instasize.SizeViewFragment;
import com.torvirex.Camly.ui.edit.view.design.mask.MaskViewFragment;
import com.torvirex.Camly.ui.edit.view.design.stickers.StickersShopActivity;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintFragment;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsView;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageFishEyeFilter;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ToolDesignController implements  View.OnClickListener {

    private EditActivity activity;

    /**
     * Root of the base tool panel, inflated in init and re-added whenever the masks panel is left.
     */
    private View panelBase;
    private View toolMaskBase;
    private View toolMaskSticker;
    private View toolMaskText;
    private View toolOldFilm;
    private View toolPixelize;
    private View toolPaint;
    private View toolZoomBlur;
    private View toolAlphaBlur;
    private View toolInstasize;
    private View toolShiftChannels;
    private View toolAnaglif;
    private View toolFishEye;
    private View toolVignet;
    private View toolSingleTone;
    private View toolFinger;

    /**
     * Masks sub-panel, kept detached until the mask-base tool is tapped.
     */
    private View panelMasks;
    private View panelMasksBack;
    /**
     * Mask tiles in index order; the list position is the mask number passed on to the editor.
     */
    private List<View> toolMask = new ArrayList<>();
    private ViewGroup baseLayout;

    /**
     * Opens the anaglyph editor with bounds of plus and minus 0.03 passed to range. mapPercentage
     * turns a 0..1 slider value into -1..1; for example, (0.75 - 0.5) * 2 = 0.5 and 0.25 gives
     * -0.5. The anaglyph screen is tracked after the fragment is shown.
     */
    private void startAnaglif() {

        double shift = 0.03;

        DistortionViewFragment dvf = null;
        if (GPUImage.needsGalaxyYHack()) {
            dvf = new DistortionViewFragmentGalexyY(activity);
        } else {
            dvf = new DistortionViewFragment(activity);
        }

        SettingsApp settings = InitDI.Companion.injectSettingsApp();

        // setPurchaseByPro(true) is called only when the stored flag is true. When the key is
        // unset it defaults to false, and the fragment keeps its own default.
        if (settings.getBoolean("is_3d_filter_paid", false)) {
            dvf.setPurchaseByPro(true);
        }

        dvf.show(activity, new Adjuster<GPUImageAnaglifFilter>(new GPUImageAnaglifFilter()) {

            @Override
            public void adjust(double percentage) {
                getFilter().setShift(range(percentage, -shift, shift));
            }

            @Override
            public String getFilterTitle() {
                return "anaglyph";
            }

            @Override
            public double mapPercentage(double percentage) {
                return (percentage - 0.5) * 2;
            }

            @Override
            public String getApplyText() {
                return "android.camly.ui.edit.3D.Apply";
            }

        }, activity.getResources().getString(R.string.edit_toolbar_anaglif));
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.3D");
    }

    private void startFinger() {
        new FingerViewFragment(activity).show(activity);
    }

    private void startFishEye() {
        FishEyeDistortionViewFragment dvf = null;
        if (GPUImage.needsGalaxyYHack()) {
            dvf = new FishEyeDistortionViewFragmentGalexyY(activity);
        } else {
            dvf = new FishEyeDistortionViewFragment(activity);
        }

        dvf.show(activity, new Adjuster<GPUImageFishEyeFilter>(new GPUImageFishEyeFilter()) {

            @Override
            public void adjust(double percentage) {
                // The square root makes the force rise fastest at the low end of the slider, for
                // example 0.25 gives 0.5 and 0.81 gives 0.9. That value is then passed to range
                // with bounds 0 and 0.9.
                double s = Math.sqrt(percentage) ;
                getFilter().setForce(range(s, 0, 0.9f));
            }

            @Override
            public String getFilterTitle() {
                return "fisheye";
            }

            @Override
            public String getApplyText() {
                return "android.camly.ui.edit.Fisheye.Apply";
            }

        }, activity.getResources().getString(R.string.edit_toolbar_fish_eye));
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Fisheye");
    }

    private void startInstasize() {
        new SizeViewFragment(activity).show(activity);
    }

    private void startShiftChannels() {

        new ElipseViewFragment(activity).show(activity);
    }

    private void startSingleTone() {
        new SingleToneViewFragment(activity).show(activity);
    }

    private void startVignet() {
        new VignetViewFragment(activity).show(activity);
    }

    /**
     * Returns to the base panel the same way the masks panel's back button does, by clearing
     * baseLayout and adding panelBase back.
     */
    public void hideMasksPanel() {
        baseLayout.removeAllViews();
        baseLayout.addView(panelBase);
    }

    /**
     * Expects the given view to be a ViewGroup, because it is cast and used as the container for
     * the swapped panels. Both panels are inflated with a null root, so they stay detached until
     * addView; only the base panel is attached here.
     */
    public void init(View view, EditActivity activity) {

        this.activity = activity;

        baseLayout = (ViewGroup) view;

        panelBase = LayoutInflater.from(activity).inflate(R.layout.view_edit_filter_mask_base, null);

        toolMaskBase = panelBase.findViewById(R.id.tool_mask_base_0);
        toolMaskSticker = panelBase.findViewById(R.id.tool_mask_base_1);
        toolMaskText = panelBase.findViewById(R.id.tool_mask_base_2);
        toolOldFilm = panelBase.findViewById(R.id.tool_old_film);
        toolPixelize = panelBase.findViewById(R.id.tool_pixelize);
        toolPaint = panelBase.findViewById(R.id.tool_paint);
        toolZoomBlur = panelBase.findViewById(R.id.tool_zoom_blur);
        toolAlphaBlur = panelBase.findViewById(R.id.tool_alpha_blur);
        toolInstasize = panelBase.findViewById(R.id.tool_mask_instasize);
        toolShiftChannels = panelBase.findViewById(R.id.tool_shift_channels);
        toolAnaglif = panelBase.findViewById(R.id.tool_anaglif);
        toolFishEye = panelBase.findViewById(R.id.tool_fish_eye);
        toolVignet = panelBase.findViewById(R.id.tool_vignet);
        toolSingleTone = panelBase.findViewById(R.id.tool_single_tone);
        toolFinger = panelBase.findViewById(R.id.tool_finger);

        panelMasks = LayoutInflater.from(activity).inflate(R.layout.view_edit_filter_mask_base_masks, null);
        panelMasksBack = panelMasks.findViewById(R.id.back);

        // List order defines the mask index: tool_mask_1 maps to 0 and tool_mask_10 maps to 9. The
        // back view is handled separately and is not part of this list.
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_1));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_2));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_3));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_4));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_5));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_6));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_7));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_8));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_9));
        toolMask.add(panelMasks.findViewById(R.id.tool_mask_10));

        for (View mask: toolMask) {

            mask.setOnClickListener(this);

        }

        toolMaskBase.setOnClickListener(this);
        toolMaskSticker.setOnClickListener(this);
        toolMaskText.setOnClickListener(this);
        toolOldFilm.setOnClickListener(this);
        toolPixelize.setOnClickListener(this);
        toolPaint.setOnClickListener(this);
        toolZoomBlur.setOnClickListener(this);
        toolAlphaBlur.setOnClickListener(this);
        panelMasksBack.setOnClickListener(this);
        toolInstasize.setOnClickListener(this);
        toolShiftChannels.setOnClickListener(this);
        toolAnaglif.setOnClickListener(this);
        toolFishEye.setOnClickListener(this);
        toolVignet.setOnClickListener(this);
        toolSingleTone.setOnClickListener(this);
        toolFinger.setOnClickListener(this);

        baseLayout.addView(panelBase);

        // With the face subscription flag set, all fifteen tools are forced visible; otherwise
        // each keeps the visibility its layout declares.
        if (InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
            toolMaskBase.setVisibility(View.VISIBLE);
            toolMaskSticker.setVisibility(View.VISIBLE);
            toolMaskText.setVisibility(View.VISIBLE);
            toolOldFilm.setVisibility(View.VISIBLE);
            toolPixelize.setVisibility(View.VISIBLE);
            toolPaint.setVisibility(View.VISIBLE);
            toolZoomBlur.setVisibility(View.VISIBLE);
            toolAlphaBlur.setVisibility(View.VISIBLE);
            toolInstasize.setVisibility(View.VISIBLE);
            toolShiftChannels.setVisibility(View.VISIBLE);
            toolAnaglif.setVisibility(View.VISIBLE);
            toolFishEye.setVisibility(View.VISIBLE);
            toolVignet.setVisibility(View.VISIBLE);
            toolSingleTone.setVisibility(View.VISIBLE);
            toolFinger.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the history icon and title from the tapped view first. It then checks the views in
     * order and stops at the first match, so each tap triggers exactly one action.
     */
    @Override
    public void onClick(View v) {
        Utils.disableTemporary(v);

        BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(v));
        BaseAction.setAdjustTitle(UtilsView.INSTANCE.getTitle(v));

        // The back and mask-base taps only swap panels. removeAllViews runs before addView so the
        // container never holds both panels at once.
        if (v == panelMasksBack) {
            baseLayout.removeAllViews();
            baseLayout.addView(panelBase);

            return;
        }

        if (v == toolMaskBase) {
            baseLayout.removeAllViews();
            baseLayout.addView(panelMasks);

            return;
        }

        // Stickers and text open separate activities instead of in-place fragments; the text
        // editor is started with null as its second argument.
        if (v == toolMaskSticker) {
            StickersShopActivity.show(activity);

            return;
        }

        if (v == toolMaskText) {
            TextEditActivity.show(activity,null);

            return;
        }

        if (toolOldFilm == v) {
            new OldFilmViewFragment(activity).show(activity);

            return;
        }

        if (toolPixelize == v) {
            new PixelizeViewFragment(activity).show(activity);

            return;
        }

        if (toolPaint == v) {
            new PaintFragment(activity).show(activity);

            return;
        }

        if (toolZoomBlur == v) {
            new ZoomBlurViewFragment(activity).show(activity);

            return;
        }

        if (toolAlphaBlur == v) {
            new PrismaViewFragment(activity).show(activity);

            return;
        }

        if (v == toolInstasize) {
            startInstasize();
            return;
        }

        if (v == toolShiftChannels) {
            startShiftChannels();
            return;
        }

        if (v == toolAnaglif) {
            startAnaglif();
            return;
        }

        if (v == toolFishEye) {
            startFishEye();
            return;
        }

        if (v == toolVignet) {
            startVignet();
            return;
        }

        if (v == toolSingleTone) {
            startSingleTone();
            return;
        }

        if (v == toolFinger) {
            startFinger();
            return;
        }

        if (v ==  toolMaskText) {
            TextEditActivity.show(activity, null);
            return;
        }

        // Any view left at this point is either a mask tile or unknown; views not in toolMask are
        // ignored.
        int pos = toolMask.indexOf(v);

        if (pos < 0) {
            return;
        }

        // The icon is set again and the title is replaced with the masks history title, overriding
        // the title read from the view at the start of onClick.
        BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(v));
        BaseAction.setAdjustTitle(activity.getResources().getString(R.string.edit_masks_history_title));

        new MaskViewFragment(activity, pos).show(activity);
    }

}
