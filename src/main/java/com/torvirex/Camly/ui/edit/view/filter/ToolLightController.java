/*
 * Wires the light-tool buttons of an edit screen to the fragments that apply each light effect.
 * init looks up 24 buttons by id in a given layout, stores them in fields and registers this
 * controller as the click listener of each. Each tap then goes through onClick, which compares the
 * tapped view by reference with the stored buttons and opens the matching fragment. init must run
 * before any tap, since onClick relies on the fields and activity that init sets.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.os.Build;
import android.view.View;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.adjust.NormalSaturationViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.BalanceViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.BalanceViewFragmentOld;
import com.torvirex.Camly.ui.edit.view.lights.ClarityViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.ContrastViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.CurvesViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.ExposureViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.FaceBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.FadeViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.GaussianBlurViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.GaussianBlurViewFragmentRs;
import com.torvirex.Camly.ui.edit.view.lights.HDRViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.InvertViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.LightViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.NoiseReductionViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.NoiseViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.NormalLightViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.SaturationViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.ShadowViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.SharpViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.SingleToneViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.SunViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.TemperatureViewFragment;
import com.torvirex.Camly.ui.edit.view.lights.VignetViewFragment;
import com.torvirex.Camly.utils.Utils;

/**
 * A single instance serves as the shared listener for all of the buttons; besides the activity,
 * its only state is the view references filled in by init.
 */
public class ToolLightController implements View.OnClickListener {

	/**
	 * Set only in init. It is both the constructor argument and the host passed to show for every
	 * fragment, so a click handled before init would give them null.
	 */
	private EditActivity activity;

	/**
	 * Each of these fields holds the button found under one id in the layout passed to init.
	 * onClick matches taps against these references, so they stay null until init runs.
	 */
	private View toolLightSun;
	private View toolLightContrast;
	private View toolLightExposure;
	private View toolLightLight;
	private View toolLightShadow;
	/**
	 * Holds the button with id tool_lights_clarity and opens ClarityViewFragment, whatever its
	 * field name says.
	 */
	private View toolClarityShadow;
	private View toolLightNormalLight;
	private View toolLightNormalSatiration;
	private View toolLightSharp;
	private View toolLightHDR;
	private View toolLightFaceBlur;
	private View toolLightTemperature;
	private View toolLightBalance;
	private View toolLightCurves;
	private View toolLightBalanceOld;
	private View toolLightSaturation;
	private View toolLightNoiseReduction;
	private View toolLightNoise;
	private View toolLightGaus;
	private View toolLightGausRs;
	private View toolLightInvert;
	private View toolLightSingleTone;
	private View toolLightVignet;
	private View toolLightFade;

	public ToolLightController() {
	}

	/**
	 * Must be called once before any tap. No findViewById result is checked for null, so all 24
	 * ids must exist in layout, or the matching setOnClickListener call throws
	 * NullPointerException.
	 */
	public void init(View layout, EditActivity activity) {
		this.activity = activity;
		toolLightSun = layout.findViewById(R.id.tool_lights_sun);
		toolLightContrast = layout.findViewById(R.id.tool_lights_contrast);
		toolLightExposure = layout.findViewById(R.id.tool_lights_exposure);
		toolLightLight = layout.findViewById(R.id.tool_lights_light);
		toolLightShadow = layout.findViewById(R.id.tool_lights_shadow);
		toolClarityShadow = layout.findViewById(R.id.tool_lights_clarity);
		toolLightNormalLight = layout.findViewById(R.id.tool_lights_normal_light);
		toolLightNormalSatiration = layout.findViewById(R.id.tool_lights_normal_satiration);
		toolLightSharp = layout.findViewById(R.id.tool_lights_sharp);
		toolLightHDR = layout.findViewById(R.id.tool_lights_HDR);
		toolLightFaceBlur = layout.findViewById(R.id.tool_lights_face_blur);
		toolLightTemperature = layout.findViewById(R.id.tool_lights_temperature);
		toolLightBalance = layout.findViewById(R.id.tool_lights_balance);
		toolLightCurves = layout.findViewById(R.id.tool_lights_curves);
		toolLightBalanceOld = layout.findViewById(R.id.tool_lights_balance_old);
		toolLightSaturation = layout.findViewById(R.id.tool_lights_saturation);
		toolLightNoiseReduction = layout.findViewById(R.id.tool_Light_Noise_Reduction);
		toolLightVignet = layout.findViewById(R.id.tool_lights_vignet);
		toolLightGaus = layout.findViewById(R.id.tool_lights_gaus);
		toolLightGausRs = layout.findViewById(R.id.tool_lights_gausrs);
		toolLightInvert = layout.findViewById(R.id.tool_lights_invert);
		toolLightNoise = layout.findViewById(R.id.tool_lights_noise);
		toolLightFade = layout.findViewById(R.id.tool_lights_fade);
		toolLightSingleTone = layout.findViewById(R.id.tool_lights_single_tone);

		// Registering this controller on each button is what routes its taps into onClick. A
		// button found above but left out here would do nothing when tapped.
		toolLightSun.setOnClickListener(this);
		toolLightContrast.setOnClickListener(this);
		toolLightExposure.setOnClickListener(this);
		toolLightLight.setOnClickListener(this);
		toolLightShadow.setOnClickListener(this);
		toolLightSharp.setOnClickListener(this);
		toolLightTemperature.setOnClickListener(this);
		toolLightBalance.setOnClickListener(this);
		toolLightCurves.setOnClickListener(this);
		toolLightBalanceOld.setOnClickListener(this);
		toolLightSaturation.setOnClickListener(this);
		toolLightVignet.setOnClickListener(this);
		toolLightGaus.setOnClickListener(this);
		toolLightGausRs.setOnClickListener(this);
		toolLightInvert.setOnClickListener(this);
		toolLightNoise.setOnClickListener(this);
		toolClarityShadow.setOnClickListener(this);
		toolLightNormalLight.setOnClickListener(this);
		toolLightNormalSatiration.setOnClickListener(this);
		toolLightHDR.setOnClickListener(this);
		toolLightNoiseReduction.setOnClickListener(this);
		toolLightFaceBlur.setOnClickListener(this);
		toolLightFade.setOnClickListener(this);
		toolLightSingleTone.setOnClickListener(this);

		// On releases older than Honeycomb (API level 11) the vignette button is hidden. It stays
		// registered as a listener, so only its visibility keeps the tool out of reach there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			toolLightVignet.setVisibility(View.GONE);
		}
	}

	/**
	 * Compares the clicked view by reference with each stored button. On a match it constructs
	 * that button's fragment with the activity and shows it in the same activity. The checks are
	 * separate ifs rather than else-if, so every comparison runs on every click. A view that
	 * matches none of them opens nothing.
	 */
	@Override
	public void onClick(View view) {
		// Runs first on every click, including a click that matches no tool button.
		Utils.disableTemporary(view);
		if (toolLightSun == view) {
			new SunViewFragment(activity).show(activity);
		}

		if (toolLightContrast == view) {
			new ContrastViewFragment(activity).show(activity);
		}

		if (toolLightExposure == view) {
			new ExposureViewFragment(activity).show(activity);
		}

		if (toolLightLight == view) {
			new LightViewFragment(activity).show(activity);
		}

		if (toolLightShadow == view) {
			new ShadowViewFragment(activity).show(activity);
		}

		if (toolClarityShadow == view) {
			new ClarityViewFragment(activity).show(activity);
		}

		if (toolLightHDR == view) {
			new HDRViewFragment(activity).show(activity);
		}

		if (toolLightNormalLight == view) {
			new NormalLightViewFragment(activity).show(activity);
		}

		// Unlike the other fragments opened here, which come from the lights package, this one
		// comes from the adjust package.
		if (toolLightNormalSatiration == view) {
			new NormalSaturationViewFragment(activity).show(activity);
		}

		if (toolLightSharp == view) {
			new SharpViewFragment(activity).show(activity);
		}

		if (toolLightSingleTone == view) {
			new SingleToneViewFragment(activity).show(activity);
		}

		if (toolLightTemperature == view) {
			new TemperatureViewFragment(activity).show(activity);
		}

		if (toolLightBalance == view) {
			new BalanceViewFragment(activity).show(activity);
		}
		if (toolLightCurves == view) {
			new CurvesViewFragment(activity).show(activity);
		}
		if (toolLightBalanceOld == view) {
			new BalanceViewFragmentOld(activity).show(activity);
		}

		if (toolLightSaturation == view) {
			new SaturationViewFragment(activity).show(activity);
		}

		if (toolLightNoiseReduction == view) {
			new NoiseReductionViewFragment(activity).show(activity);
		}

		if (toolLightVignet == view) {
			new VignetViewFragment(activity).show(activity);
		}
		if (toolLightGaus == view) {
			new GaussianBlurViewFragment(activity).show(activity);
		}

		// The gaus and gausrs buttons open two separate Gaussian blur fragments,
		// GaussianBlurViewFragment and GaussianBlurViewFragmentRs.
		if (toolLightGausRs == view) {
			new GaussianBlurViewFragmentRs(activity).show(activity);
		}

		if (toolLightInvert == view) {
			new InvertViewFragment(activity).show(activity);
		}

		if (toolLightNoise == view) {
			new NoiseViewFragment(activity).show(activity);
		}

		if (toolLightFaceBlur == view) {
			new FaceBlurViewFragment(activity).show(activity);
		}

		if (toolLightFade == view) {
			new FadeViewFragment(activity).show(activity);
		}
	}
}
