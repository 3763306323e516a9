/*
 * Connects the adjust panel's tool buttons to their editing screens. init finds each button under
 * the given root view and registers this object as its click listener. When the app settings
 * report a face subscription, init also makes every button visible. onClick records the tapped
 * button's icon and title on BaseAction, then opens the adjust fragment mapped to that button,
 * passing the stored EditActivity to both the fragment's constructor and its show call. init must
 * run before any click, because onClick relies on the activity and button fields that init fills.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.view.View;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.AnisotropicBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.BalanceViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.BalanceViewFragmentOld;
import com.torvirex.Camly.ui.edit.view.adjust.ChromaColdViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ChromaViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ChromaWarmViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ClarityViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ContrastViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.CurvesHCLViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.CurvesViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.DetailsViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.DotsViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ExposureViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.FaceBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.FadeViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.GammaViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.GaussianBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.GaussianBlurViewFragmentRs;
import com.torvirex.Camly.ui.edit.view.adjust.GaussianBlurViewFragmentRs2;
import com.torvirex.Camly.ui.edit.view.adjust.HDRFaceViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.HDRViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.InvertViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.KuwaharaViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.LightViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.NoiseReductionViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.NoiseViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.NormalLightViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.NormalSaturationViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.OldFilmViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.PixelizeViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SaturationViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SelectCurveRawViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ShadowViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SharpViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SmoothViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.SunViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.TemperatureViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ToonViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ToothViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.ToothViewFragment2;
import com.torvirex.Camly.ui.edit.view.adjust.ZoomBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorLightBlendViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorLightViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorShadowBlendViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorShadowViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.ColorToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.colorLight.InstasizeToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.HslViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.HslViewFragmentOld;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.lowpoly.LowPolyViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.skintone.SkinToneViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.temperatureInLightShadow.TemperatureInLightShadowViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.TensorFragment;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsView;

/**
 * One instance serves one panel. Every button shares this listener, and onClick tells taps apart
 * only by comparing the clicked view with the button references held in the fields below.
 */
public class ToolAdjustController implements View.OnClickListener {

    /**
     * Like every button field below, this stays null until init finds it by id. onClick identifies
     * a tap by reference equality against these fields, so each field is the only link between a
     * button and its fragment.
     */
    private View toolLightSun;
    private View toolLightSpot;
    private View toolLightGamma;
    /**
     * Despite its name, this button opens OldFilmViewFragment in onClick.
     */
    private View toolRedChannelScale;
    private View toolZoomBlur;
    private View toolPixelize;
    private View toolWhiteTooth;
    private View toolWhiteTooth2;
    private View toolDetails;
    private View toolSmooth;
    private View toolLightContrast;
    private View toolSelectCurve;
    private View toolLightCurves;
    /**
     * A tap on this button opens CurvesHCLViewFragment.
     */
    private View toolLightChromaCurve;
    private View toolLightExposure;
    private View toolLightLight;
    private View toolColorLight;
    private View toolColorLightBlend;
    /**
     * This is a different button from toolLightToon. This one opens ColorToneViewFragment, while
     * toolLightToon opens ToonViewFragment.
     */
    private View toonLight;
    private View instasizeToneLight;
    private View toolHsl;
    private View toolHslOld;
    private View toolSkintone;
    private View toolColorShadow;
    private View toolColorShadowBlend;
    private View toolLightShadow;
    /**
     * A tap on this button opens ClarityViewFragment.
     */
    private View toolClarityShadow;
    private View toolLightHDR;
    private View toolLightHdrFace;
    private View toolLightNormalLight;
    private View toolLightNormalSatiration;
    private View toolLightSharp;
    private View toolLightTemperature;
    private View toolLightBalance;
    private View toolLightBalanceOld;
    private View toolLightSaturation;
    private View toolLightNoiseReduction;
    private View toolLightGaus;
    private View toolLightGausRs;
    private View toolLightGausRs2;
    private View toolLightInvert;
    private View toolLightNoise;
    private View toolLightFade;
    private View toolLightLowPoly;
    private View toolLightKuwahara;
    private View toolLightToon;
    private View toolLightFaceBlur;
    private View toolLightDots;
    private View toolLightAnisotropicBlur;
    /**
     * A tap on this button opens TensorFragment, the only target whose class name does not end in
     * ViewFragment.
     */
    private View toolLightDiffusionTensor1;
    private View toolLightChromaCold;
    private View toolLightChroma;
    /**
     * A tap on this button opens TemperatureInLightShadowViewFragment.
     */
    private View toolSaturationInLightShadow;
    private View toolLightChromaWarm;

    /**
     * Set only in init. It is the argument given to every fragment's constructor and show call, so
     * a click arriving before init passes null to both.
     */
    private EditActivity activity;

    /**
     * Does nothing. The controller has no buttons and no activity until init is called with the
     * inflated panel root.
     */
    public ToolAdjustController() {
    }

    /**
     * Call this after the panel layout exists. Every id must resolve under view, because
     * findViewById returns null for a missing id and the later setOnClickListener on that field
     * then throws NullPointerException. Calling init again rebinds all fields to the new root and
     * registers the listener on the new buttons.
     */
    public void init(final View view, final EditActivity activity) {
        this.activity = activity;
        // All lookups finish before any listener is registered. An id missing from the layout
        // therefore surfaces as a NullPointerException in the registration block below, not on the
        // lookup line.
        toolLightSun = view.findViewById(R.id.tool_lights_sun);
        toolLightSpot = view.findViewById(R.id.tool_lights_spot);
        toolLightGamma = view.findViewById(R.id.tool_lights_gamma);
        toolRedChannelScale = view.findViewById(R.id.tool_red_channel_scale);
        toolZoomBlur = view.findViewById(R.id.tool_zoom_blur);
        toolPixelize = view.findViewById(R.id.tool_pixelize);
        toolWhiteTooth = view.findViewById(R.id.tool_white_tooth);
        toolWhiteTooth2 = view.findViewById(R.id.tool_white_tooth2);
        toolDetails = view.findViewById(R.id.tool_details);
        toolSmooth = view.findViewById(R.id.tool_smooth);
        toolLightContrast = view.findViewById(R.id.tool_lights_contrast);
        // The field is named toolSelectCurve and is bound to the id tool_tool_select_curve, as
        // written. In onClick it opens SelectCurveRawViewFragment.
        toolSelectCurve = view.findViewById(R.id.tool_tool_select_curve);
        toolLightChromaCurve = view.findViewById(R.id.tool_lights_chroma_curve);
        toolLightExposure = view.findViewById(R.id.tool_lights_exposure);
        toolLightLight = view.findViewById(R.id.tool_lights_light);
        toolColorLight = view.findViewById(R.id.tool_lights_color_light);
        toolColorLightBlend = view.findViewById(R.id.tool_lights_color_light_blend);
        toonLight = view.findViewById(R.id.toonLight);
        instasizeToneLight = view.findViewById(R.id.instasizeToneLight);
        toolHsl = view.findViewById(R.id.toolHsl);
        toolHslOld = view.findViewById(R.id.toolHslOld);
        toolSkintone = view.findViewById(R.id.toolSkintone);
        toolColorShadow = view.findViewById(R.id.tool_lights_color_shadow);
        toolColorShadowBlend = view.findViewById(R.id.tool_lights_color_shadow_blend);
        toolLightShadow = view.findViewById(R.id.tool_lights_shadow);
        toolClarityShadow = view.findViewById(R.id.tool_lights_clarity);
        toolLightNormalLight = view.findViewById(R.id.tool_lights_normal_light);
        toolLightNormalSatiration = view.findViewById(R.id.tool_lights_normal_satiration);
        toolLightSharp = view.findViewById(R.id.tool_lights_sharp);
        toolLightHDR = view.findViewById(R.id.tool_lights_HDR);
        toolLightHdrFace = view.findViewById(R.id.tool_lights_HDRFace);
        toolLightFaceBlur = view.findViewById(R.id.tool_lights_face_blur);
        toolLightTemperature = view.findViewById(R.id.tool_lights_temperature);
        toolLightBalance = view.findViewById(R.id.tool_lights_balance);
        // This lookup sits among the balance lookups, but it is an independent button that opens
        // CurvesViewFragment.
        toolLightCurves= view.findViewById(R.id.tool_lights_curves);
        toolLightBalanceOld = view.findViewById(R.id.tool_lights_balance_old);
        toolLightSaturation = view.findViewById(R.id.tool_lights_saturation);
        toolLightNoiseReduction = view.findViewById(R.id.tool_Light_Noise_Reduction);
        toolLightGaus = view.findViewById(R.id.tool_lights_gaus);
        toolLightGausRs = view.findViewById(R.id.tool_lights_gausrs);
        toolLightGausRs2 = view.findViewById(R.id.tool_lights_gausrs2);
        toolLightInvert = view.findViewById(R.id.tool_lights_invert);
        toolLightNoise = view.findViewById(R.id.tool_lights_noise);
        toolLightFade = view.findViewById(R.id.tool_lights_fade);
        toolLightLowPoly = view.findViewById(R.id.tool_lights_lowpoly);
        toolLightKuwahara = view.findViewById(R.id.tool_lights_kuwahara);
        toolLightToon = view.findViewById(R.id.tool_lights_toon);
        toolLightDots = view.findViewById(R.id.tool_lights_dots);
        toolLightAnisotropicBlur = view.findViewById(R.id.tool_lights_anisotropic_blur);
        toolLightDiffusionTensor1 = view.findViewById(R.id.tool_lights_diffusionTensor1);
        toolLightChromaCold = view.findViewById(R.id.tool_lights_chroma_cold);
        toolLightChroma = view.findViewById(R.id.tool_lights_chroma);
        toolSaturationInLightShadow = view.findViewById(R.id.toolSaturationInLightShadow);
        toolLightChromaWarm = view.findViewById(R.id.tool_lights_chroma_warm);
        // Each of the 54 button fields gets this same listener. A button added to the fields must
        // also be registered here, or its taps never reach onClick.
        toolLightSun.setOnClickListener(this);
        toolLightSpot.setOnClickListener(this);
        toolLightGamma.setOnClickListener(this);
        toolRedChannelScale.setOnClickListener(this);
        toolZoomBlur.setOnClickListener(this);
        toolPixelize.setOnClickListener(this);
        toolLightContrast.setOnClickListener(this);
        toolSelectCurve.setOnClickListener(this);
        toolLightExposure.setOnClickListener(this);
        toolLightLight.setOnClickListener(this);
        toolColorLight.setOnClickListener(this);
        toolColorLightBlend.setOnClickListener(this);
        toonLight.setOnClickListener(this);
        instasizeToneLight.setOnClickListener(this);
        toolHsl.setOnClickListener(this);
        toolHslOld.setOnClickListener(this);
        toolSkintone.setOnClickListener(this);
        toolColorShadow.setOnClickListener(this);
        toolColorShadowBlend.setOnClickListener(this);
        toolLightShadow.setOnClickListener(this);
        toolLightSharp.setOnClickListener(this);
        toolLightTemperature.setOnClickListener(this);
        toolLightBalance.setOnClickListener(this);
        toolLightCurves.setOnClickListener(this);
        toolLightBalanceOld.setOnClickListener(this);
        toolLightSaturation.setOnClickListener(this);
        toolLightGaus.setOnClickListener(this);
        toolLightGausRs.setOnClickListener(this);
        toolLightGausRs2.setOnClickListener(this);
        toolLightInvert.setOnClickListener(this);
        toolLightNoise.setOnClickListener(this);
        toolClarityShadow.setOnClickListener(this);
        toolLightNormalLight.setOnClickListener(this);
        toolLightNormalSatiration.setOnClickListener(this);
        toolLightHDR.setOnClickListener(this);
        toolLightHdrFace.setOnClickListener(this);
        toolLightNoiseReduction.setOnClickListener(this);
        toolLightFaceBlur.setOnClickListener(this);
        toolLightFade.setOnClickListener(this);
        toolLightLowPoly.setOnClickListener(this);
        toolWhiteTooth.setOnClickListener(this);
        toolWhiteTooth2.setOnClickListener(this);
        toolDetails.setOnClickListener(this);
        toolSmooth.setOnClickListener(this);
        toolLightKuwahara.setOnClickListener(this);
        toolLightToon.setOnClickListener(this);
        toolLightDots.setOnClickListener(this);
        toolLightAnisotropicBlur.setOnClickListener(this);
        toolLightDiffusionTensor1.setOnClickListener(this);
        toolLightChromaCold.setOnClickListener(this);
        toolLightChroma.setOnClickListener(this);
        toolSaturationInLightShadow.setOnClickListener(this);
        toolLightChromaWarm.setOnClickListener(this);
        // This button is registered last although it was looked up earlier. The order does not
        // matter, since setOnClickListener only stores the listener on the view.
        toolLightChromaCurve.setOnClickListener(this);

        // The subscription flag is read once per init call. If it changes later, the buttons'
        // visibility is not updated until init runs again. When the flag is false, nothing here
        // touches visibility, so each button keeps whatever visibility the layout gave it.
        if (InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
            //필터 활성화

            toolLightBalance.setVisibility(View.VISIBLE);
            toolLightCurves.setVisibility(View.VISIBLE);
            toolLightBalanceOld.setVisibility(View.VISIBLE);
            toolLightContrast.setVisibility(View.VISIBLE);
            toolSelectCurve.setVisibility(View.VISIBLE);
            toolLightExposure.setVisibility(View.VISIBLE);
            toolLightFade.setVisibility(View.VISIBLE);
            toolLightLowPoly.setVisibility(View.VISIBLE);
            toolLightGaus.setVisibility(View.VISIBLE);
            toolLightGausRs.setVisibility(View.VISIBLE);
            toolLightGausRs2.setVisibility(View.VISIBLE);
            toolLightHDR.setVisibility(View.VISIBLE);
            toolLightHdrFace.setVisibility(View.VISIBLE);
            toolLightFaceBlur.setVisibility(View.VISIBLE);
            toolLightInvert.setVisibility(View.VISIBLE);
            toolLightLight.setVisibility(View.VISIBLE);
            toolColorLight.setVisibility(View.VISIBLE);
            toolColorLightBlend.setVisibility(View.VISIBLE);
            toonLight.setVisibility(View.VISIBLE);
            instasizeToneLight.setVisibility(View.VISIBLE);
            toolHsl.setVisibility(View.VISIBLE);
            toolHslOld.setVisibility(View.VISIBLE);
            toolSkintone.setVisibility(View.VISIBLE);
            toolColorShadow.setVisibility(View.VISIBLE);
            toolColorShadowBlend.setVisibility(View.VISIBLE);
            toolLightNoise.setVisibility(View.VISIBLE);
            toolLightNormalLight.setVisibility(View.VISIBLE);
            toolLightNormalSatiration.setVisibility(View.VISIBLE);
            toolLightSaturation.setVisibility(View.VISIBLE);
            toolLightNoiseReduction.setVisibility(View.VISIBLE);
            toolLightShadow.setVisibility(View.VISIBLE);
            toolClarityShadow.setVisibility(View.VISIBLE);
            toolLightSharp.setVisibility(View.VISIBLE);
            toolLightSun.setVisibility(View.VISIBLE);
            toolLightSpot.setVisibility(View.VISIBLE);
            toolLightGamma.setVisibility(View.VISIBLE);
            toolRedChannelScale.setVisibility(View.VISIBLE);
            toolZoomBlur.setVisibility(View.VISIBLE);
            toolPixelize.setVisibility(View.VISIBLE);
            toolLightKuwahara.setVisibility(View.VISIBLE);
            toolWhiteTooth.setVisibility(View.VISIBLE);
            toolWhiteTooth2.setVisibility(View.VISIBLE);
            toolDetails.setVisibility(View.VISIBLE);
            toolSmooth.setVisibility(View.VISIBLE);
            toolLightTemperature.setVisibility(View.VISIBLE);
            toolLightToon.setVisibility(View.VISIBLE);
            toolLightDots.setVisibility(View.VISIBLE);
            toolLightAnisotropicBlur.setVisibility(View.VISIBLE);
            toolLightDiffusionTensor1.setVisibility(View.VISIBLE);
            toolLightChromaCold.setVisibility(View.VISIBLE);
            toolLightChroma.setVisibility(View.VISIBLE);
            toolSaturationInLightShadow.setVisibility(View.VISIBLE);
            toolLightChromaWarm.setVisibility(View.VISIBLE);
            // The visibility list matches the listener list one for one. Under the subscription,
            // every registered button becomes visible, and none is left out.
            toolLightChromaCurve.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Обработчик нажатий
     */
    @Override
    public void onClick(View view) {
        // This runs for every click before the target is known. Even a view that matches none of
        // the branches below goes through it and through the two BaseAction setters.
        Utils.disableTemporary(view);
        // The icon and title are stored through static setters on BaseAction, so they are shared
        // state rather than per controller. They are set before the fragment is constructed, so by
        // the time it is shown they describe the tapped tool. The next tap overwrites them.
        BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(view));
        BaseAction.setAdjustTitle(UtilsView.INSTANCE.getTitle(view));

        // Each check compares references, not ids. A view carries one id, so at most one of these
        // independent if blocks matches, and their order does not affect which fragment opens.
        // Each tap constructs a fresh fragment instance rather than reusing an earlier one.
        if (toolLightSun == view) {
            new SunViewFragment(activity).show(activity);
        }

        // Every branch follows the same two steps: construct the fragment with the activity, then
        // call show with that same activity. A new tool needs its field, lookup, listener,
        // visibility line and a branch here.
        if (toolLightSpot == view) {
            new LightSpotViewFragment(activity).show(activity);
        }

        if (toolLightGamma == view) {
            new GammaViewFragment(activity).show(activity);
        }

        if (toolZoomBlur == view) {
            new ZoomBlurViewFragment(activity).show(activity);
        }
        if (toolPixelize == view) {
            new PixelizeViewFragment(activity).show(activity);
        }

        // The red-channel button is bound to the old film screen, not to a class named after
        // channels.
        if (toolRedChannelScale == view) {
            new OldFilmViewFragment(activity).show(activity);
        }
        if (toolWhiteTooth == view) {
            new ToothViewFragment(activity).show(activity);
        }
        // The second tooth button has its own fragment class. Tapping it never opens
        // ToothViewFragment, and the reverse holds for toolWhiteTooth.
        if (toolWhiteTooth2 == view) {
            new ToothViewFragment2(activity).show(activity);
        }
        if (toolDetails == view) {
            new DetailsViewFragment(activity).show(activity);
        }
        if (toolSmooth == view) {
            new SmoothViewFragment(activity).show(activity);
        }
        if (toolLightContrast == view) {
            new ContrastViewFragment(activity).show(activity);
        }

        // The select-curve button opens the raw curve selector. The plain curves screen is reached
        // only through toolLightCurves further down.
        if (toolSelectCurve == view) {
            new SelectCurveRawViewFragment(activity).show(activity);
        }
        // The chroma curve button opens the HCL curves fragment. The check compares against
        // toolLightChromaCurve, which is the field that was registered last in init.
        if (toolLightChromaCurve == view) {
            new CurvesHCLViewFragment(activity).show(activity);
        }
        if (toolLightExposure == view) {
            new ExposureViewFragment(activity).show(activity);
        }
        if (toolLightLight == view) {
            new LightViewFragment(activity).show(activity);
        }
        if (toolColorLight == view) {
            new ColorLightViewFragment(activity).show(activity);
        }
        if (toolColorLightBlend == view) {
            new ColorLightBlendViewFragment(activity).show(activity);
        }
        // This compares against toonLight, not toolLightToon, so this branch opens the color tone
        // screen. The toon effect has its own branch near the end.
        if (toonLight == view) {
            new ColorToneViewFragment(activity).show(activity);
        }

        if (instasizeToneLight == view) {
            new InstasizeToneViewFragment(activity).show(activity);
        }
        if (toolHsl == view) {
            new HslViewFragment(activity).show(activity);
        }
        // The two HSL buttons map to separate classes: HslViewFragment through toolHsl and
        // HslViewFragmentOld through toolHslOld.
        if (toolHslOld == view) {
            new HslViewFragmentOld(activity).show(activity);
        }
        if (toolSkintone == view) {
            new SkinToneViewFragment(activity).show(activity);
        }
        if (toolColorShadow == view) {
            new ColorShadowViewFragment(activity).show(activity);
        }
        if (toolColorShadowBlend == view) {
            new ColorShadowBlendViewFragment(activity).show(activity);
        }
        if (toolLightShadow == view) {
            new ShadowViewFragment(activity).show(activity);
        }
        // The clarity button opens ClarityViewFragment, even though its field name mentions
        // shadow.
        if (toolClarityShadow == view) {
            new ClarityViewFragment(activity).show(activity);
        }
        if (toolLightHDR == view) {
            new HDRViewFragment(activity).show(activity);
        }
        if (toolLightHdrFace == view) {
            new HDRFaceViewFragment(activity).show(activity);
        }
        if (toolLightNormalLight == view) {
            new NormalLightViewFragment(activity).show(activity);
        }
        if (toolLightNormalSatiration == view) {
            new NormalSaturationViewFragment(activity).show(activity);
        }
        if (toolLightSharp == view) {
            new SharpViewFragment(activity).show(activity);
        }
        if (toolLightTemperature == view) {
            new TemperatureViewFragment(activity).show(activity);
        }
        // The balance tools use two buttons, each bound to its own fragment class.
        // BalanceViewFragmentOld is reached only through toolLightBalanceOld below.
        if (toolLightBalance == view) {
            new BalanceViewFragment(activity).show(activity);
        }
        // The curves branch sits between the two balance branches, matching where its lookup sits
        // in init. Its position has no effect on dispatch.
        if (toolLightCurves == view) {
            new CurvesViewFragment(activity).show(activity);
        }
        if (toolLightBalanceOld == view) {
            new BalanceViewFragmentOld(activity).show(activity);
        }
        if (toolLightSaturation == view) {
            new SaturationViewFragment(activity).show(activity);
        }

        if (toolLightChromaCold == view) {
            new ChromaColdViewFragment(activity).show(activity);
        }
        if (toolLightChroma == view) {
            new ChromaViewFragment(activity).show(activity);
        }

        // The saturation-in-light-shadow button opens the temperature-in-light-shadow fragment.
        if (toolSaturationInLightShadow == view) {
            new TemperatureInLightShadowViewFragment(activity).show(activity);
        }
        if (toolLightChromaWarm == view) {
            new ChromaWarmViewFragment(activity).show(activity);
        }

        if (toolLightNoiseReduction == view) {
            new NoiseReductionViewFragment(activity).show(activity);
        }
        // The three Gaussian blur buttons each open a distinct class: the plain one here, then the
        // Rs and Rs2 variants. Each variant is tied to its own field.
        if (toolLightGaus == view) {
            new GaussianBlurViewFragment(activity).show(activity);
        }

        if (toolLightGausRs == view) {
            new GaussianBlurViewFragmentRs(activity).show(activity);
        }
        if (toolLightGausRs2 == view) {
            new GaussianBlurViewFragmentRs2(activity).show(activity);
        }

        if (toolLightInvert == view) {
            new InvertViewFragment(activity).show(activity);

        }
        if (toolLightKuwahara == view) {
            new KuwaharaViewFragment(activity).show(activity);
        }
        // The toon effect proper is reached only through toolLightToon, separate from the
        // toonLight branch above.
        if (toolLightToon == view) {
            new ToonViewFragment(activity).show(activity);
        }

        if (toolLightNoise == view) {
            new NoiseViewFragment(activity).show(activity);
        }
        // The face blur button is a separate field from the HDR face button, and each opens its
        // own fragment.
        if (toolLightFaceBlur == view) {
            new FaceBlurViewFragment(activity).show(activity);
        }
        if (toolLightFade == view) {
            new FadeViewFragment(activity).show(activity);
        }
        if (toolLightLowPoly == view) {
            new LowPolyViewFragment(activity).show(activity);
        }
        if (toolLightDots == view) {
            new DotsViewFragment(activity).show(activity);
        }
        if (toolLightAnisotropicBlur == view) {
            new AnisotropicBlurViewFragment(activity).show(activity);
        }
        // This is the last branch, and the diffusion tensor button opens TensorFragment. A click
        // whose view matched none of the fields above ends here with no fragment shown, though the
        // icon and title were already set.
        if (toolLightDiffusionTensor1 == view) {
            new TensorFragment(activity).show(activity);
        }
    }


}
