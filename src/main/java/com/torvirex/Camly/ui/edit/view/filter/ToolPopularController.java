/*
 * Wires up the popular-tools panel of the edit screen. init looks up the tool views and the
 * collapse button, registers this controller as their shared click listener and starts the panel
 * expanded. onClick either toggles the collapse state or handles a tool tap: it briefly disables
 * the tapped view, stores that view's icon and title in BaseAction's static adjust fields, then
 * opens the matching editor under an analytics screen name built from ANALYTICS_NAME. The 3D tool
 * goes through startAnaglif, which builds a distortion fragment around an anaglyph filter. init
 * must run before any click, because it sets every field that onClick and
 * updateCollapsePanelVisibility read.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.ClarityViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.GaussianBlurViewFragmentRs2;
import com.torvirex.Camly.ui.edit.view.adjust.PrismaViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SmoothViewFragment;
import com.torvirex.Camly.ui.edit.view.design.Adjuster;
import com.torvirex.Camly.ui.edit.view.design.DistortionViewFragment;
import com.torvirex.Camly.ui.edit.view.design.DistortionViewFragmentGalexyY;
import com.torvirex.Camly.ui.edit.view.design.ElipseViewFragment;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceMeshDistortionEye;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceMeshDistortionNose;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieGLDialog;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintFragment;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsView;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifFilter;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ToolPopularController implements View.OnClickListener {

    /**
     * Prefix for every analytics screen name this controller reports; each tool appends its own
     * suffix, so ".Blur" gives "android.camly.ui.edit.popular.Blur".
     */
    final static String ANALYTICS_NAME = "android.camly.ui.edit.popular";
    /**
     * Set in init and passed to every fragment and dialog this controller opens.
     */
    private EditActivity activity;

    private View toolClarity;
    private View toolBlur;
    private View toolPrisma;
    private View toolInpaint;
    private View toolSmooth;
    private View tool3D;
    private View toolShift;
    private View toolFaceMeshEye;
    private View toolFaceMeshNose;
    private View toolAutoSelfie;
    /**
     * Toggle whose selected state means the panel is expanded; updateCollapsePanelVisibility reads
     * it to lay out the panel.
     */
    private View closeButton;
    private View closeButtonDivider;
    private View expandableLayout;

    /**
     * Picks DistortionViewFragmentGalexyY when GPUImage reports that the device needs its Galaxy Y
     * workaround, and the plain DistortionViewFragment otherwise. Both are held as
     * DistortionViewFragment, so the rest of the method is shared.
     */
    private static void startAnaglif(EditActivity activity) {
        DistortionViewFragment distortionViewFragment;
        if (GPUImage.needsGalaxyYHack()) {
            distortionViewFragment = new DistortionViewFragmentGalexyY(activity);
        } else {
            distortionViewFragment = new DistortionViewFragment(activity);
        }

        // The settings flag defaults to false, so setPurchaseByPro(true) is called only when the
        // flag has been stored as true.
        if (InitDI.Companion.injectSettingsApp().getBoolean("is_3d_filter_paid", false)) {
            distortionViewFragment.setPurchaseByPro(true);
        }

        distortionViewFragment.show(activity, new Adjuster<GPUImageAnaglifFilter>(new GPUImageAnaglifFilter()) {
            @Override
            public void adjust(double percentage) {
                // Passes range the ends -0.03 and 0.03 and stores the result as the anaglyph
                // filter's shift.
                getFilter().setShift(range(percentage, -0.03, 0.03));
            }

            @Override
            public double mapPercentage(double percentage) {
                // Recentres a 0..1 value onto -1..1: 0.5 gives 0, 0.75 gives 0.5 and 0 gives -1.
                return (percentage - 0.5) * 2;
            }

            @Override
            public String getApplyText() {
                return ANALYTICS_NAME+".3D.Apply";
            }

            @Override
            public String getFilterTitle() {
                return "anaglyph";
            }
        }, activity.getResources().getString(R.string.edit_toolbar_anaglif));

        // Tracked after show returns, under the same prefix as the apply event, ending in ".3D"
        // instead of ".3D.Apply".
        GoogleAnalyticsUtils.getInstance(activity).trackScreen(ANALYTICS_NAME+".3D");
    }

    /**
     * Selected (expanded) gives a 28 dp button with the top background, and shows the divider and
     * the collapsible area. Unselected gives 57 dp, the other background, and hides both with GONE
     * so they take no space. The height is written straight into the button's existing layout
     * params.
     */
    private void updateCollapsePanelVisibility(){
        int size = 57;
        if(closeButton.isSelected()){
            size = 28;
        }
        closeButton.setBackgroundResource(closeButton.isSelected() ? R.drawable.edit_popular_panel_bg_selector_top : R.drawable.edit_popular_panel_bg_selector);
        closeButton.getLayoutParams().height = (int) Utils.dpToPx(size, activity);
        closeButtonDivider.setVisibility(closeButton.isSelected() ? View.VISIBLE : View.GONE);
        expandableLayout.setVisibility(closeButton.isSelected() ? View.VISIBLE : View.GONE);
        expandableLayout.invalidate();
    }

    public void init(final View view, EditActivity activity) {
        this.activity = activity;
        toolClarity = view.findViewById(R.id.tool_lights_clarity);
        toolBlur = view.findViewById(R.id.tool_lights_gausrs2);
        toolPrisma = view.findViewById(R.id.tool_alpha_blur);
        toolInpaint = view.findViewById(R.id.tool_inpaint);
        toolSmooth = view.findViewById(R.id.tool_smooth);
        tool3D = view.findViewById(R.id.tool_anaglif);
        toolShift = view.findViewById(R.id.tool_shift_channels);
        toolFaceMeshEye = view.findViewById(R.id.tool_face_mesh_eye);
        toolFaceMeshNose = view.findViewById(R.id.tool_face_mesh_nose);
        toolAutoSelfie = view.findViewById(R.id.tool_auto_selfie);
        closeButton = view.findViewById(R.id.popular_panel_close_button);
        closeButtonDivider = view.findViewById(R.id.closeButtonDivider);
        expandableLayout = view.findViewById(R.id.popular_panel_collapsable);

        toolClarity.setOnClickListener(this);
        toolBlur.setOnClickListener(this);
        toolPrisma.setOnClickListener(this);
        toolInpaint.setOnClickListener(this);
        toolSmooth.setOnClickListener(this);
        tool3D.setOnClickListener(this);
        toolShift.setOnClickListener(this);
        toolFaceMeshEye.setOnClickListener(this);
        toolFaceMeshNose.setOnClickListener(this);
        toolAutoSelfie.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        InitDI.Companion.injectSettingsApp().isFaceSubscription();

        // Selecting the button before the first update makes the panel start expanded, with the
        // divider and collapsible area visible.
        closeButton.setSelected(true);
        updateCollapsePanelVisibility();

        // The three posts set the same clipping flags after 1, 10 and 100 ms, so the flags are
        // applied again on later turns of the UI message loop, not only during init. Each cast
        // assumes the panel root is a ViewGroup.
        view.postDelayed(() -> {
            ViewGroup vg = (ViewGroup) view;
            vg.setClipChildren(true);
            vg.setClipToPadding(true);
        }, 1);

        view.postDelayed(() -> {
            ViewGroup vg = (ViewGroup) view;
            vg.setClipChildren(true);
            vg.setClipToPadding(true);
        }, 10);

        view.postDelayed(() -> {
            ViewGroup vg = (ViewGroup) view;
            vg.setClipChildren(true);
            vg.setClipToPadding(true);
        }, 100);

    }

    @Override
    public void onClick(final View v) {
        // The collapse toggle returns early, so it never goes through disableTemporary and never
        // overwrites BaseAction's adjust icon and title.
        if(v == closeButton){
            closeButton.setSelected(!closeButton.isSelected());
            closeButton.invalidate();
            updateCollapsePanelVisibility();
            return;
        }

        // Runs for every tool tap before the editor opens, so BaseAction already holds the tapped
        // tool's icon and title when the editor is shown.
        Utils.disableTemporary(v);
        BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(v));
        BaseAction.setAdjustTitle(UtilsView.INSTANCE.getTitle(v));

        // The tool checks are separate ifs that compare by reference, so a tap opens the editor
        // whose field holds that same view object. Each anonymous subclass overrides only
        // getScreenTitleForTrack, to report under this panel's prefix.
        if (v == toolPrisma) {
            PrismaViewFragment fragment = new PrismaViewFragment(activity) {
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".Prisma";
                }
            };
            fragment.show(activity);
        }

        if (v == toolBlur) {
            final GaussianBlurViewFragmentRs2 filter = new GaussianBlurViewFragmentRs2(activity) {
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME + ".Blur";
                }
            };
            filter.show(activity);
        }

        if (v == toolClarity) {
            ClarityViewFragment filter = new ClarityViewFragment(activity) {
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".Clarity";
                    }
                };
            filter.show(activity);
        }

        if (v == toolFaceMeshEye) {
            new FaceMeshDistortionEye(activity){
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".FaceMesh.eye";
                }
            }.show(activity);
        }

        if (v == toolFaceMeshNose) {
            new FaceMeshDistortionNose(activity){
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".FaceMesh.nose";
                }
            }.show(activity);
        }

        if (v == toolAutoSelfie) {
            // The auto selfie dialog opens through a companion helper and receives its screen name
            // as an argument instead of through an override.
            AutoSelfieGLDialog.Companion.showFromPanel(activity, ANALYTICS_NAME+".AutoSelfie");
        }

        if (v == toolInpaint) {
            new InpaintFragment(activity){
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".Heal";
                }
            }.show(activity);
        }

        if (v == toolSmooth) {
            new SmoothViewFragment(activity){
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".Smooth";
                }
            }.show(activity);

        }

        if (v == tool3D) {
            // startAnaglif also tracks its own screen, so this branch needs nothing further.
            startAnaglif(activity);
        }

        if (v == toolShift) {
            new ElipseViewFragment(activity){
                @Override
                public String getScreenTitleForTrack() {
                    return ANALYTICS_NAME+".Shift";
                }
            }.show(activity);
        }
    }

}
