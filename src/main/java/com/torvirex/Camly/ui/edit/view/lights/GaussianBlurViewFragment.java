/*
 * Shows a blur editing overlay over the edit activity, with radial, linear and total blur modes
 * and a header button that shows the unblurred image while it is held. show(activity) must run
 * first: it stores the activity, loads its bitmap and attaches this view, and every later step
 * uses that activity. Applying runs off the UI thread; isClickable blocks further taps until the
 * work ends, and results and dialogs are posted back to the main looper. Cancel, back and errors
 * all end in onCancel, which detaches the overlay and its header button and brings back the back
 * and share controls.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GaussianBlurViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener{

	private EditActivity activity;
	private ImageViewBlur imageView;
	private ImageView showOriginalView;
	
	/**
	 * Pressing shows the original image, and release, cancel or an outside touch restores the
	 * blur; returning true keeps the gesture's later events, such as the release, coming to this
	 * listener.
	 */
	private OnTouchListener originalTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				imageView.showOriginal(true);
			}

			if (event.getAction() == MotionEvent.ACTION_OUTSIDE
					|| event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP) {

				imageView.showOriginal(false);
			}

			return true;
		}
	};
	
	private View toolbarView, cancelView, applayView;
	private View totalView, linearView, radialView;
	/**
	 * Set false while the blur is being applied, so onClick ignores every button until the work
	 * finishes.
	 */
	private boolean isClickable = true;
	
	public GaussianBlurViewFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public GaussianBlurViewFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GaussianBlurViewFragment(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Shared by the cancel button, the back key and the apply error path; the image view is
	 * recycled before the overlay is detached.
	 */
	private void close(){
		imageView.recycle();
		onCancel();		
	}
	
	/**
	 * Copies the nine matrix entries into the array, replaces one by index in Matrix order and
	 * writes them all back.
	 */
	private void setValue(Matrix mSuppMatrix, int field, float value) {
		float[] values = new float[10];
		mSuppMatrix.getValues(values);
		values[field] = value;
		mSuppMatrix.setValues(values);
	}

	private float getValue(Matrix matrix, int whichValue) {
		final float[] mMatrixValues = new float[9];
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * Consumes every touch so nothing reaches the views under the overlay.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	/**
	 * Any failure is only printed, so a bad inflate or a non-EditActivity context leaves later
	 * fields null.
	 */
	private void init() {
		try {
			LayoutInflater.from(getContext()).inflate(R.layout.view_edit_blur,
					this);
			imageView = (ImageViewBlur) this.findViewById(R.id.blurView);

			toolbarView = this.findViewById(R.id.toolbar);

			cancelView = this.findViewById(R.id.tool_cancel);
			applayView = this.findViewById(R.id.tool_applay);

			radialView = findViewById(R.id.radial);
			linearView = findViewById(R.id.linear);
			totalView = findViewById(R.id.total);
			
			// Radial is only marked selected here; no setType call is made, so the image view
			// keeps whatever mode it starts with.
			radialView.setSelected(true);
			
			applayView.setOnClickListener(this);
			cancelView.setOnClickListener(this);

			radialView.setOnClickListener(this);
			linearView.setOnClickListener(this);
			totalView.setOnClickListener(this);
			
			toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(),  R.anim.up));

			// "show original" button lives in the activity header
			LayoutInflater.from(getContext()).inflate(R.layout.view_edit_original,
					((EditActivity)getContext()).getHeaderLayout());
			showOriginalView = (ImageView) ((EditActivity) getContext())
					.getHeaderLayout().findViewById(R.id.curves_sections);
			showOriginalView.setOnTouchListener(originalTouchListener);

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Does nothing until the blur view reports its blur as loaded.
	 */
	private void onApplay(){
		if(imageView.isBlurLoaded()){
			isClickable = false;
			GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur.Apply");
			
			activity.showWater();
			
			// blur is applied off the UI thread
			final Runnable runnable = new Runnable() {

				@Override
				public void run() {
					try{
						// The mask is built against the current bitmap before the blur action is
						// applied to it.
						final Bitmap bitmapSrc = imageView.getBitmap(); 
						final AdjustBlurAction action = new AdjustBlurAction();
						action.setContext(getContext());
						final Bitmap maskBitmap = imageView.getMaskBitmap(bitmapSrc);
						action.setMask(maskBitmap);
						// The mask is taken from the current bitmap. The action is recorded in
						// history only once the result bitmap is checked.
						final Bitmap bitmap = action.apply(imageView.getBitmap());
						// A null or recycled result leaves history and the activity bitmap
						// unchanged and keeps the overlay open.
						if(bitmap != null && !bitmap.isRecycled()){
							activity.getHistory().addAction(action);
							// Setting the bitmap and detaching touch views, so these steps run on
							// the main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									isClickable = true;
									activity.setBitmap(bitmap);
									onCancel();
									onApplayEnd();
								}
							});
						} else {
							isClickable = true;
							onApplayEnd();
						}
					} catch(final OutOfMemoryError e1){
						onApplayEnd();
						isClickable = true;
						ImageLoader.getInstance().clearMemoryCache();
						SvgHash.getInstance().getMap().clear();
						System.gc();
					} catch(final Throwable e1){
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								onApplayEnd();
								isClickable = true;
								e1.printStackTrace();
								close();
								activity.showNoSpaceDialog(false, null, e1);
							}
						});
					}										
				}
			};
			
			new Thread(runnable).start();		
		}
	}
	
	/**
	 * Posts the hide so it can be called from the worker thread as well as the UI thread.
	 */
	private void onApplayEnd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				try {
					activity.hideWater();
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}
		});
	}
	
	/**
	 * A null bitmap is ignored and the current image stays.
	 */
	public void setBitmap(Bitmap bitmap){
		if(bitmap != null){
			imageView.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Only a back key press closes the overlay; other keys return false without reaching super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK )) {
			close();
			return true;
		}
		return false;
	}
	
	/**
	 * The three mode buttons act as a radio group: each tap selects one, clears the other two and
	 * switches the image view's blur type.
	 */
	@Override
	public void onClick(View v) {
		try{
			if(isClickable){
				if(applayView == v){
					onApplay();
				}
				if(cancelView == v){
					close();
				}
				if(radialView == v){
					totalView.setSelected(false);
					linearView.setSelected(false);
					radialView.setSelected(true);
					imageView.setTypeRadial();
				}
				if(linearView == v){
					totalView.setSelected(false);
					linearView.setSelected(true);
					radialView.setSelected(false);
					imageView.setTypeLinear();
				}
				if(totalView == v){
					totalView.setSelected(true);
					linearView.setSelected(false);
					radialView.setSelected(false);
					imageView.setTypeTotal();
				}
			}
		} catch(Throwable e){
			e.printStackTrace();
		}
	}

	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}

	/**
	 * Requesting focus here is what lets dispatchKeyEvent receive the back key.
	 */
	public void show(EditActivity activity) {
		try {
			setActivity(activity);
			setBitmap(activity.getBitmap());
			activity.getCenterView().addView(this);
			activity.setBackAndShareVisibility(View.GONE);
			
			setFocusable(true);
		    setFocusableInTouchMode(true);                                          
		    requestFocus(); 
		    
		    GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur"); 
		    										
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * The view is detached and its load task cancelled only while it has a parent, but back and
	 * share are restored and the header button removed every time.
	 */
	private void onCancel(){
		if(getParent() instanceof ViewGroup) {
			imageView.cancelLoadTask();
			imageView.setImageDrawable(null);
			((ViewGroup)getParent()).removeView(this);
		}
		activity.setBackAndShareVisibility(View.VISIBLE);
		
		try {
			activity.getHeaderLayout().removeView(showOriginalView);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reloads the activity's current bitmap once the loader reports completion.
	 */
	@Override
	public void onBitmapLoadedComplete() {
		setBitmap(activity.getBitmap());		
	}
}
