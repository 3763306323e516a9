/*
 * Crop tool panel that overlays a CropViewCustom and its toolbar in the edit screen. show attaches
 * it to the activity's centre view, hides back and share, and takes focus so the back key reaches
 * dispatchKeyEvent. Proportion buttons set an aspect ratio on the crop view and swap the
 * highlighted icon. Apply records a BitmapTransformAction in the activity history and hands the
 * result to the activity. The isClickable flag blocks clicks while the short enter and exit
 * animations run. The exit animation ends in onCancel, which detaches the panel. setActivity or
 * show must run before apply, cancel or bitmap-load callbacks, because those use activity.
 */
package com.torvirex.Camly.ui.edit.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CropViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {
	private View cancelView;
	private View applayView;
	private CropViewCustom cropView;
	private EditActivity activity;
	private View toolbarView;

	private View proportionFree;
	private View proportion1;
	private View proportion2;
	private View proportion3;
	private View proportion4;
	private View proportion5;
	private View proportion6;
	private View proportion7;
	private View proportion8;
	private View proportion9;
	
	private ImageView proportionImageFree;
	private ImageView proportionImage1;
	private ImageView proportionImage2;
	private ImageView proportionImage3;
	private ImageView proportionImage4;
	private ImageView proportionImage5;
	private ImageView proportionImage6;
	private ImageView proportionImage7;
	private ImageView proportionImage8;
	private ImageView proportionImage9;
	
	private View subPanelView;
	
	/**
	 * Set to false while an animation or apply is in progress; onClick ignores every click until
	 * it is true again.
	 */
	private boolean isClickable = true;
	
	public CropViewFragment(Context context) {
		super(context);
		init();
	}
	
	public CropViewFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public CropViewFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * A 1 ms animation used only as a timer: subclasses watch applyTransformation for
	 * interpolatedTime reaching 1 and act then.
	 */
	private class AnimationCrop extends Animation {
		private final static int ANIMATION_DURATION = 1;
		
		float paddingMax = Utils.dpToPx(20, getContext());
		float marginBottom = getContext().getResources().getDimensionPixelSize(R.dimen.edit_subpanel_height);
		
		public AnimationCrop() {
			setDuration(ANIMATION_DURATION);
		}
		
		// No transformation of its own; subclasses react to animation progress.
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
		}
	}
	
	/**
	 * Entry animation: clicks stay blocked until the timer finishes. It is started on cancelView
	 * only to get the animation callbacks.
	 */
	private void animateScaleDown() {
		isClickable = false;
		AnimationCrop animationCrop = new AnimationCrop() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				if (interpolatedTime == 1) {
					isClickable = true;
				}
			}
		};
		cancelView.startAnimation(animationCrop);
	}
	
	/**
	 * Exit animation: it hides the crop overlay and slides the toolbar down. When the timer ends
	 * it re-enables clicks and calls onCancel, which detaches the panel.
	 */
	private void animateScaleUp() {
		cropView.setCropVisible(false);
		toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.down));
		isClickable = false;
		AnimationCrop animationCrop = new AnimationCrop() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(1 - interpolatedTime, t);
				if (interpolatedTime == 1) {
					isClickable = true;
					onCancel();
				}
			}
		};
		cancelView.startAnimation(animationCrop);
	}
	
	private void close() {
		animateScaleUp();
	}
	
	/**
	 * Resets every icon to its unselected image. Ratios below 1 use the 3_4 icon and ratios above
	 * 1 use the 4_3 icon, matching the selected icons set in onClick.
	 */
	private void deselectAllProportions() {
		proportionImageFree.setImageResource(R.drawable.edit_tool_crop_subpanel_free_free);
		proportionImage1.setImageResource(R.drawable.edit_tool_crop_subpanel_1_free);
		proportionImage2.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
		proportionImage3.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
		proportionImage4.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
		proportionImage5.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
		proportionImage6.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
		proportionImage7.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
		proportionImage8.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
		proportionImage9.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
	}
	
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_edit_crop, this);
		cropView = (CropViewCustom) findViewById(R.id.cropView);
		subPanelView = findViewById(R.id.toolbar_subpanel);
		toolbarView = findViewById(R.id.toolbar);
		cancelView = findViewById(R.id.tool_cancel);
		applayView = findViewById(R.id.tool_applay);
		
		proportionFree = findViewById(R.id.proportion_free);
		proportion1 = findViewById(R.id.proportion_1);
		proportion2 = findViewById(R.id.proportion_2);
		proportion3 = findViewById(R.id.proportion_3);
		proportion4 = findViewById(R.id.proportion_4);
		proportion5 = findViewById(R.id.proportion_5);
		proportion6 = findViewById(R.id.proportion_6);
		proportion7 = findViewById(R.id.proportion_7);
		proportion8 = findViewById(R.id.proportion_8);
		proportion9 = findViewById(R.id.proportion_9);
		
		proportionImageFree = (ImageView) findViewById(R.id.proportion_image_free);
		proportionImage1 = (ImageView) findViewById(R.id.proportion_image_1);
		proportionImage2 = (ImageView) findViewById(R.id.proportion_image_2);
		proportionImage3 = (ImageView) findViewById(R.id.proportion_image_3);
		proportionImage4 = (ImageView) findViewById(R.id.proportion_image_4);
		proportionImage5 = (ImageView) findViewById(R.id.proportion_image_5);
		proportionImage6 = (ImageView) findViewById(R.id.proportion_image_6);
		proportionImage7 = (ImageView) findViewById(R.id.proportion_image_7);
		proportionImage8 = (ImageView) findViewById(R.id.proportion_image_8);
		proportionImage9 = (ImageView) findViewById(R.id.proportion_image_9);
		
		proportionFree.setOnClickListener(this);
		proportion1.setOnClickListener(this);
		proportion2.setOnClickListener(this);
		proportion3.setOnClickListener(this);
		proportion4.setOnClickListener(this);
		proportion5.setOnClickListener(this);
		proportion6.setOnClickListener(this);
		proportion7.setOnClickListener(this);
		proportion8.setOnClickListener(this);
		proportion9.setOnClickListener(this);
		applayView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
		// Ratio 0 is the free mode, the same value the free button passes, so the crop starts
		// unconstrained.
		cropView.setProportion(0);
		
		toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
		// The panel opens with clicks blocked until the entry timer ends.
		animateScaleDown();
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a back key press is handled; it closes the panel and consumes the event. Any other
        // key event returns false without reaching child views.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
        	close();
        	return true;
        } else {
        	return false;
        }
    }
	
	private void onApplay() {
		GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Crop.Apply");
		
		// Blocks further clicks; the success path re-enables them when the exit animation
		// finishes, and the failure path re-enables them in the catch.
		isClickable = false;
		try {
			activity.clearFingerMaskCache();
			Bitmap result = null;
			
			// The crop rectangle is taken as fractions of the image, so mapping the unit rectangle
			// onto it describes the crop independently of pixel size.
			RectF current = cropView.getCropRectPercentage(); 
			BitmapTransformAction action = new BitmapTransformAction();
			action.setRectToRect(new RectF(0, 0, 1, 1), current);
			result = action.apply(cropView.getBitmap());
			// The action is added to history before the activity's bitmap is replaced, so the
			// recorded step matches the result.
			activity.getHistory().addAction(action);
			
			activity.setBitmap(result);
			
			cropView.addCropTransformHistory();
			cropView.setImageBitmap(result);
			cropView.resetPoints();
			
			animateScaleUp();
		} catch (Throwable e) {
			isClickable = true;
			e.printStackTrace();
			
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
		}
	}
	
	private void onCancel() {
		// Clears the crop view's image before detaching. If the panel has no ViewGroup parent, it
		// is not removed, but the activity UI is still restored.
		if (getParent() instanceof ViewGroup) {
			cropView.setImageDrawable(null);
			((ViewGroup) getParent()).removeView(this);
		}
		activity.setBackAndShareVisibility(View.VISIBLE);
		activity.hideWater();
	}

	@Override
	public void onBitmapLoadedComplete() {
		setBitmap(activity.getBitmap());
		activity.hideWater();
	}
	
	public void setBitmap(Bitmap bitmap) {
		// A null bitmap is ignored, so the crop view keeps its current image until
		// onBitmapLoadedComplete supplies one.
		if (bitmap != null) {
			cropView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Ratio is width over height, with 0 meaning free. The points are reset and the initial crop
	 * is scaled after the ratio changes so the new frame follows it; invalidate then redraws the
	 * overlay.
	 */
	private void setProportion(float proportion) {
		cropView.setProportion(proportion);
		cropView.resetPoints();
		cropView.scaleInitialCrop();
		cropView.invalidate();
	}

	@Override
	public void onClick(View v) {
		if (!isClickable) return; 
		if (applayView == v) {
			onApplay();
		}
		if (cancelView == v) {
			close();
		}
		if (proportionFree == v) {
			deselectAllProportions();
			setProportion(0);
			proportionImageFree.setImageResource(R.drawable.edit_tool_crop_subpanel_free_select);
		}
		// Each proportion branch clears all highlights, applies its ratio and highlights its own
		// icon; for example 16f / 9f gives about 1.778, a landscape frame.
		if (proportion1 == v) {
			deselectAllProportions();
			setProportion(1);
			proportionImage1.setImageResource(R.drawable.edit_tool_crop_subpanel_1_select);
		}
		if (proportion2 == v) {
			deselectAllProportions();
			setProportion(3f / 4f);
			proportionImage2.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
		}
		if (proportion3 == v) {
			deselectAllProportions();
			setProportion(4f / 3f);
			proportionImage3.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
		}
		if (proportion4 == v) {
			deselectAllProportions();
			setProportion(16f / 9f);
			proportionImage4.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
		}
		if (proportion5 == v) {
			deselectAllProportions();
			setProportion(9f / 16f);
			proportionImage5.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
		}
		if (proportion6 == v) {
			deselectAllProportions();
			setProportion(4f / 5f);
			proportionImage6.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
		}
		if (proportion7 == v) {
			deselectAllProportions();
			setProportion(5f / 4f);
			proportionImage7.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
		}
		if (proportion8 == v) {
			deselectAllProportions();
			setProportion(3f / 2f);
			proportionImage8.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
		}
		if (proportion9 == v) {
			deselectAllProportions();
			setProportion(2f / 3f);
			proportionImage9.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
		}
	}

	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}

	/**
	 * Consumes every touch that reaches the panel, so touches never pass through to views behind
	 * it in the centre view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	public void show(EditActivity activity) {
		// The activity is stored first because apply, cancel and the load callback all use it.
		setActivity(activity);
		setBitmap(activity.getBitmap());
		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);
		// Focus in touch mode lets the panel receive the back key in dispatchKeyEvent.
		setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        
        // With no bitmap yet, the indicator stays visible until onBitmapLoadedComplete hides it.
        if (activity.getBitmap() == null) {
    		activity.showWater();
    	}

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Crop");
	}
}
