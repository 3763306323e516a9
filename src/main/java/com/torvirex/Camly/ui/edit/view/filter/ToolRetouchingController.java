/*
 * Wires up the retouching tool panel. init looks up every tool view, registers this controller as
 * their shared click listener and, when the settings report a face subscription, makes the tools
 * visible. onClick first disables the tapped view for a while and stores its icon and title in
 * BaseAction's static adjust fields. It then compares the view by reference against each field and
 * opens the matching editor with show(activity). Mesh tools go through small start helpers; the
 * auto selfie and skew branches are the only ones that name an analytics screen here. init must
 * run first, since it sets activity and every view field that onClick compares against.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.view.View;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.AnisotropicBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.DetailsViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.DotsViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.KuwaharaViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SmoothViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ToonViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ToothViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ToothViewFragment2;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.skintone.SkinToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.DiffusionTensorViewFragment;
import com.torvirex.Camly.ui.edit.view.design.MeshDistortionLinear;
import com.torvirex.Camly.ui.edit.view.design.MeshDistortionRadial;
import com.torvirex.Camly.ui.edit.view.design.SkewViewFragment;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceMeshDistortionBrows;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceMeshDistortionEye;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceMeshDistortionNose;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.FaceMeshDistortionSmile;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshDistortion;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieGLDialog;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.MeshDistortionMoovie;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.WeldeTecFragment2;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintFragment;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.StampFragment;
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines.InpaintFragment2;
import com.torvirex.Camly.ui.edit.view.retouch.paint.PaintFragment;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsView;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

public class ToolRetouchingController implements View.OnClickListener {

    /**
     * Set in init; every fragment and dialog opened from onClick is built with this activity and
     * shown on it.
     */
    private EditActivity activity;

    /**
     * Tool buttons, each found by id in init. If an id is missing from the inflated layout,
     * findViewById returns null and the later setOnClickListener call on that field throws.
     */
    private View toolMeshLinear;
    private View toolMeshRadial;
    private View toolbar_subpanel_retouching;
    private View tool_inpaint;
    private View tool_inpaint_2;
    private View toolLightSpot;
    private View tool_skew;
    private View tool_white_tooth;
    private View tool_white_tooth2;
    private View tool_smooth;
    private View tool_skintone;
    private View tool_paint;
    private View tool_healing_brush;
    private View tool_healing_brush2;
    private View tool_lights_diffusionTensor1;
    private View tool_lights_anisotropic_blur;
    private View tool_lights_dots;
    private View tool_lights_toon;
    private View tool_lights_kuwahara;
    private View tool_details;

    /**
     * Face mesh tools; the auto selfie entry opens a dialog rather than a fragment.
     */
    private View toolFaceMesh;
    private View toolFaceMeshEye;
    private View toolFaceMeshAutoSelfie;
    private View toolFaceMeshBrows;
    private View toolFaceMeshNose;
    private View toolFaceMeshSmile;

    private View toolMeshMoovie;

    /**
     * Each mesh helper builds a new fragment around the activity and shows it at once, so every
     * tap opens a fresh instance and this controller keeps no editor state.
     */
    private void startMeshDistortionLiner() {
        new MeshDistortionLinear(activity).show(activity);
    }

    private void startMeshDistortionRadial() {
        new MeshDistortionRadial(activity).show(activity);
    }

    private void startMeshDistortionMoovie() {
        new MeshDistortionMoovie(activity).show(activity);
    }

    /**
     * All lookups and listener registrations come before the visibility blocks, which read the
     * same fields, so each field is assigned before it is used.
     */
    public void init(final View view, final ImageViewTouchScaled imageView, EditActivity activity) {
        this.activity = activity;
        toolMeshLinear = view.findViewById(R.id.tool_mesh_linear);
        toolMeshMoovie = view.findViewById(R.id.tool_mesh_moovie);
        toolFaceMesh = view.findViewById(R.id.tool_face_mesh);
        toolFaceMeshEye = view.findViewById(R.id.tool_face_mesh_eye);
        toolFaceMeshAutoSelfie = view.findViewById(R.id.tool_face_mesh_auto_selfie);
        toolFaceMeshBrows = view.findViewById(R.id.tool_face_mesh_brows);
        toolFaceMeshNose = view.findViewById(R.id.tool_face_mesh_nose);
        toolFaceMeshSmile = view.findViewById(R.id.tool_face_mesh_smile);
        toolMeshRadial = view.findViewById(R.id.tool_mesh_radial);
        toolbar_subpanel_retouching = view.findViewById(R.id.toolbar_subpanel_retouching);
        tool_lights_diffusionTensor1 = view.findViewById(R.id.tool_lights_diffusionTensor1);
        tool_lights_anisotropic_blur = view.findViewById(R.id.tool_lights_anisotropic_blur);
        tool_lights_dots = view.findViewById(R.id.tool_lights_dots);
        tool_lights_toon = view.findViewById(R.id.tool_lights_toon);
        tool_lights_kuwahara = view.findViewById(R.id.tool_lights_kuwahara);
        tool_white_tooth = view.findViewById(R.id.tool_white_tooth);
        tool_white_tooth2 = view.findViewById(R.id.tool_white_tooth2);
        tool_details = view.findViewById(R.id.tool_details);
        tool_smooth = view.findViewById(R.id.tool_smooth);
        tool_skintone = view.findViewById(R.id.tool_skintone);
        tool_skew = view.findViewById(R.id.tool_skew);
        tool_inpaint = view.findViewById(R.id.tool_inpaint);
        tool_inpaint_2 = view.findViewById(R.id.tool_inpaint_2);
        tool_paint = view.findViewById(R.id.tool_paint);
        toolLightSpot = view.findViewById(R.id.tool_lights_spot);
        tool_healing_brush = view.findViewById(R.id.tool_healing_brush);
        tool_healing_brush2 = view.findViewById(R.id.tool_healing_brush2);

        // Every view shares this one listener, and onClick tells them apart by object identity,
        // not by id.
        toolbar_subpanel_retouching.setOnClickListener(this);
        tool_lights_diffusionTensor1.setOnClickListener(this);
        tool_lights_anisotropic_blur.setOnClickListener(this);
        tool_lights_dots.setOnClickListener(this);
        tool_lights_toon.setOnClickListener(this);
        tool_lights_kuwahara.setOnClickListener(this);
        tool_white_tooth.setOnClickListener(this);
        tool_white_tooth2.setOnClickListener(this);
        tool_details.setOnClickListener(this);
        tool_smooth.setOnClickListener(this);
        tool_skintone.setOnClickListener(this);
        tool_skew.setOnClickListener(this);
        tool_inpaint.setOnClickListener(this);
        tool_paint.setOnClickListener(this);
        toolLightSpot.setOnClickListener(this);
        toolMeshLinear.setOnClickListener(this);
        toolMeshMoovie.setOnClickListener(this);
        toolFaceMesh.setOnClickListener(this);
        toolFaceMeshEye.setOnClickListener(this);
        toolFaceMeshAutoSelfie.setOnClickListener(this);
        toolFaceMeshBrows.setOnClickListener(this);
        toolFaceMeshNose.setOnClickListener(this);
        toolFaceMeshSmile.setOnClickListener(this);
        toolMeshRadial.setOnClickListener(this);
        tool_inpaint_2.setOnClickListener(this);
        tool_healing_brush.setOnClickListener(this);
        tool_healing_brush2.setOnClickListener(this);

        // Visibility is only ever raised to VISIBLE here. When isFaceSubscription returns false
        // nothing changes, so the tools keep whatever visibility the layout gave them.
        if (InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
            tool_inpaint_2.setVisibility(View.VISIBLE);
            tool_paint.setVisibility(View.VISIBLE);
            toolLightSpot.setVisibility(View.VISIBLE);
            tool_skintone.setVisibility(View.VISIBLE);
        }

        // With a face subscription, every tool field except toolbar_subpanel_retouching is set
        // VISIBLE.
        if (InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
        tool_lights_diffusionTensor1.setVisibility(View.VISIBLE);
        tool_lights_anisotropic_blur.setVisibility(View.VISIBLE);
        tool_lights_dots.setVisibility(View.VISIBLE);
        tool_lights_toon.setVisibility(View.VISIBLE);
        tool_lights_kuwahara.setVisibility(View.VISIBLE);
        tool_white_tooth.setVisibility(View.VISIBLE);
        tool_white_tooth2.setVisibility(View.VISIBLE);
        tool_details.setVisibility(View.VISIBLE);
        tool_smooth.setVisibility(View.VISIBLE);
        tool_skintone.setVisibility(View.VISIBLE);
        tool_skew.setVisibility(View.VISIBLE);
        tool_inpaint.setVisibility(View.VISIBLE);
        tool_paint.setVisibility(View.VISIBLE);
        toolLightSpot.setVisibility(View.VISIBLE);
        toolMeshLinear.setVisibility(View.VISIBLE);
        toolMeshMoovie.setVisibility(View.VISIBLE);
        toolFaceMesh.setVisibility(View.VISIBLE);
        toolFaceMeshEye.setVisibility(View.VISIBLE);
        toolFaceMeshAutoSelfie.setVisibility(View.VISIBLE);
        toolFaceMeshBrows.setVisibility(View.VISIBLE);
        toolFaceMeshNose.setVisibility(View.VISIBLE);
        toolFaceMeshSmile.setVisibility(View.VISIBLE);
        toolMeshRadial.setVisibility(View.VISIBLE);
        tool_inpaint_2.setVisibility(View.VISIBLE);
        tool_healing_brush.setVisibility(View.VISIBLE);
        tool_healing_brush2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(final View v) {
        // Runs before any branch, so BaseAction holds the tapped tool's icon and title by the time
        // the editor opens. Unlike the popular panel there is no early-returning toggle, so every
        // registered view passes through here.
        Utils.disableTemporary(v);
        BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(v));
        BaseAction.setAdjustTitle(UtilsView.INSTANCE.getTitle(v));

        // The checks are independent ifs rather than else-if. Each compares against a different
        // field, so a tap opens only the editor whose field holds the tapped view. The fragments
        // here are plain instances, with no getScreenTitleForTrack override.
        if (v == tool_healing_brush) {
            new WeldeTecFragment2(activity).show(activity);
        }
        if (v == tool_healing_brush2) {
            new StampFragment(activity).show(activity);
        }
        if (v == toolFaceMesh) {
            new MeshDistortion(activity).show(activity);
        }
        if (v == toolFaceMeshEye) {
            new FaceMeshDistortionEye(activity).show(activity);
        }
        if (v == toolFaceMeshAutoSelfie) {
            // Opens the same auto selfie dialog as the popular panel, but with a screen name
            // outside that panel's prefix.
            AutoSelfieGLDialog.Companion.showFromPanel(activity, "android.camly.ui.edit.AutoSelfie");
        }
        if (v == toolFaceMeshBrows) {
            new FaceMeshDistortionBrows(activity).show(activity);
        }
        if (v == toolFaceMeshNose) {
            new FaceMeshDistortionNose(activity).show(activity);
        }
        if (v == toolFaceMeshSmile) {
            new FaceMeshDistortionSmile(activity).show(activity);
        }
        if (v == toolMeshLinear) {
            // Mesh tools open through the helpers defined above instead of inline constructors.
            startMeshDistortionLiner();
        }

        if (v == toolMeshRadial) {
            startMeshDistortionRadial();
        }

        if (v == toolMeshMoovie) {
            startMeshDistortionMoovie();
        }

        if (v == tool_inpaint) {
            new InpaintFragment(activity).show(activity);
        }

        if (v == tool_paint) {
            new PaintFragment(activity).show(activity);
        }

       if (v == toolLightSpot) {
            new LightSpotViewFragment(activity).show(activity);
        }

        if (v == tool_inpaint_2) {
            new InpaintFragment2(activity).show(activity);
        }

        if (v == tool_skew) {
            new SkewViewFragment(activity).show(activity);
            // Tracked after show returns; this is the only fragment branch that reports a screen
            // from this controller.
            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.DistortSkew");
        }

        // From here on the field comes first in each comparison; identity comparison gives the
        // same result in either order.
        if (tool_white_tooth == v) {
            new ToothViewFragment(activity).show(activity);
        }

        if (tool_white_tooth2 == v) {
            new ToothViewFragment2(activity).show(activity);
        }

        if (tool_smooth == v) {
            new SmoothViewFragment(activity).show(activity);
        }

        if (tool_skintone == v) {
            new SkinToneViewFragment(activity).show(activity);
        }

        if (tool_lights_kuwahara == v) {
            new KuwaharaViewFragment(activity).show(activity);
        }
        if (tool_lights_toon == v) {
            new ToonViewFragment(activity).show(activity);
        }
        if (tool_details == v) {
            new DetailsViewFragment(activity).show(activity);
        }

        if (tool_lights_dots == v) {
            new DotsViewFragment(activity).show(activity);
        }
        if (tool_lights_anisotropic_blur == v) {
            new AnisotropicBlurViewFragment(activity).show(activity);
        }
        // Last check. A tap that matches no field has still run the disable and BaseAction updates
        // above, but opens no editor.
        if (tool_lights_diffusionTensor1 == v) {
            new DiffusionTensorViewFragment(activity).show(activity);
        }
    }
}
