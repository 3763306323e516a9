/*
 * Full-screen panel that previews a shape mask on the activity's photo and applies it. show
 * attaches the panel and loads the bitmap, init builds the mask from the type id, and the two seek
 * bars set mask size and alpha. Apply runs a MaskAction on the bitmap, records it in history and
 * passes the result to the activity; apply and cancel both detach the panel. setActivity or show
 * must run first, because the buttons and keys call into activity.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.MaskAction;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.ui.edit.view.design.instasize.ColorView;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MaskViewFragment extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, IBitmapLoadListener{

	private FrameLayout centerView;
	private View toolbarView;
	private View cancelView;
	private View applayView;
	private EditActivity activity;
	private ImageViewMask imageView;
	private String url;
	private LinearLayout colorsPanelView;

	private CustomSeekBar seekBarTransparent;

	private CustomSeekBar seekBarSize;

	private int typeId;
	/**
	 * Set to false while applying or closing so that repeated taps cannot start a second apply. It
	 * is set back to true only when apply fails.
	 */
	private boolean isClickable = true;

	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.considerExifParams(true)
	.build();
	
	public MaskViewFragment(Context context, int type) {
		super(context);
		init(type);
	}

	private void close(){
		onCancel();
	}

	private void init(int type) {
		LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask, this);

		imageView 			= (ImageViewMask)findViewById(R.id.imageView);

		centerView 			= (FrameLayout)findViewById(R.id.collage_panel);
		colorsPanelView 	= (LinearLayout)findViewById(R.id.toolbar_colors);
		toolbarView			= findViewById(R.id.toolbar);
		cancelView			= findViewById(R.id.tool_cancel);
		applayView			= findViewById(R.id.tool_applay);


		seekBarTransparent = (CustomSeekBar)findViewById(R.id.seekBar);
		seekBarSize = (CustomSeekBar)findViewById(R.id.seekBar2);

		// Every child of the colors row is treated as a button. onClick acts only on those that
		// are ColorView.
		for (int i = 0; i < colorsPanelView.getChildCount(); i++) {
			colorsPanelView.getChildAt(i).setOnClickListener(this);
		}

		applayView.setOnClickListener(this);
		cancelView		.setOnClickListener(this);
		seekBarTransparent.setOnSeekBarChangeListener(this);
		seekBarSize.setOnSeekBarChangeListener(this);


		toolbarView.startAnimation( AnimationUtils.loadAnimation(getContext(), R.anim.up));

		this.typeId = type;
		MaskDrawable maskDrawable = new MaskFactory().getMaskById(type, getContext());
		imageView.setMask(maskDrawable);
		seekBarTransparent.isFromCenter = false;
		// Moving through 1 first makes the progress really change, so onProgressChanged pushes the
		// starting alpha of 1.0 (progress 0) to imageView.
		seekBarTransparent.setProgress(1);
		seekBarTransparent.setProgress(0);
		seekBarSize.isFromCenter = false;
		seekBarSize.setProgress(0);
		// Starts size at a tenth of the range. With max 100, progress 10 maps to 1 - 0.9*0.1/2 =
		// 0.955 in onProgressChanged.
		seekBarSize.setProgress((int) ((double)seekBarSize.getMax() * 0.1));
	}

	/**
	 * Binds the preview's mask settings into a MaskAction, applies it to the displayed bitmap,
	 * records the action in history, then gives the result to the activity and closes. On any
	 * failure the panel stays open, taps are enabled again and caches are freed so the user can
	 * retry.
	 */
	private void onApplay(){
		GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Shapes.Apply");

		isClickable = false;
		try{
			// clear finger mask cache
			activity.clearFingerMaskCache();

			MaskAction shapeAction = new MaskAction();
			shapeAction.setContext(getContext());
			shapeAction.setTypeId(typeId);

			// set value to action
			imageView.bindMaskAction(shapeAction);

			// aplay bitmap masked
			Bitmap bmp = shapeAction.apply(imageView.getBitmap());

			activity.getHistory().addAction(shapeAction);

			activity.setBitmap(bmp);
			close();

		} catch (OutOfMemoryError e) {
			isClickable = true;
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
		} catch(Throwable e) {
			Log.e("MaskViewFragment", "Mask apply failed", e);
			isClickable = true;
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
		}
	}
	
	/**
	 * Detaches the panel from its parent, drops the displayed image, and restores the back and
	 * share controls that show hid. isClickable stays false, so a detached panel ignores further
	 * taps.
	 */
	private void onCancel(){
		isClickable = false;
		if(getParent() instanceof ViewGroup){
			imageView.setImageDrawable(null);
			((ViewGroup)getParent()).removeView(this);
		}
		activity.setBackAndShareVisibility(View.VISIBLE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On press, the back key closes the panel and is consumed. Every other key returns false
		// here.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				close();
				return true;
			}
		}

		return false;
	}

	@Override
	public void onBitmapLoadedComplete() {
		setBitmap(activity.getBitmap());
	}

	/**
	 * Consumes every touch that reaches the panel so that touches do not fall through to the views
	 * underneath.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
		if(!isClickable) return;

		if(applayView == v){
			onApplay();
		}

		if(cancelView == v){
			close();
		}

		if(v instanceof ColorView){
			ColorView cv = (ColorView)v;
			int color = cv.getColor();
			imageView.setBackgroundColor(color);
		}
	}



	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	public void setActivity(EditActivity activity){
		this.activity = activity;
	}

	public void setBitmap(Bitmap bmp){
		imageView.setImageBitmap(bmp);
	}

	/**
	 * requestFocus is needed so that dispatchKeyEvent receives the back key. Hiding back and share
	 * here is undone in onCancel.
	 */
	public void show(final EditActivity activity){
		setActivity(activity);

		// set bitmap
		setBitmap(activity.getBitmap());

		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Shapes");
	}

	/**
	 * Turns progress into a fraction f of max. Size maps to 1 - 0.45f (1.0 down to 0.55) and alpha
	 * maps to 1 - 0.9f (1.0 down to 0.1). At half travel, size is 0.775 and alpha is 0.55.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		float sizeBar = (float)progress / (float)seekBar.getMax();
		if(seekBar == seekBarSize)
			sizeBar = 1F - (0.9F * sizeBar) / 2F;
		if(seekBar == seekBarTransparent)
			sizeBar = 1F -  0.9F * sizeBar;
		if(seekBar == seekBarSize)
			imageView.setMaskBounds(sizeBar);
		if(seekBar == seekBarTransparent)
			imageView.setMaskAlpha(sizeBar);
		imageView.invalidate();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}
}
