/*
 * A full-screen overlay that previews an anaglyph-style distortion of the edit activity's bitmap
 * through GPUImage on a GLSurfaceView. show() must be called first: it stores the activity, loads
 * its bitmap, attaches the overlay and installs the current filter. Drags on the surface pick one
 * of four directional filters and set their center, shift and area before each re-render. Apply
 * renders the filtered bitmap back into the activity, retrying on a background thread with smaller
 * images after an OutOfMemoryError. Cancel, the back key or a finished apply all end in onCancel,
 * which detaches the overlay and restores the activity's controls.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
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
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortion;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class AnaglifDistortionViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {
	
	protected GPUImage gpuImage;
	private View cancelView;
	private View applayView;
	private View toolbarView;
	private ImageView gridView;
	private View greedViewCenter;
	protected GLSurfaceView glSurfaceView;
	protected EditActivity activity;
	/**
	 * The right and left filters are replaced by fresh instances each time a drag switches to
	 * them; the top and bottom filters are reused.
	 */
	private GPUImageAnaglifDistortionRightlFilter gpuImageAnaglifDistortionRightlFilter = new GPUImageAnaglifDistortionRightlFilter();

	private GPUImageAnaglifDistortionBotomFilter gpuImageAnaglifDistortionBotomFilter = new GPUImageAnaglifDistortionBotomFilter();
	private GPUImageAnaglifDistortionTopFilter gpuImageAnaglifDistortionTopFilter = new GPUImageAnaglifDistortionTopFilter();
	private GPUImageAnaglifDistortionLeftFilter gpuImageAnaglifDistortionLeftFilter = new GPUImageAnaglifDistortionLeftFilter();
	/**
	 * Starts as the left filter; this is what show() installs and what the touch handler
	 * reconfigures.
	 */
	private GPUImageAnaglifDistortion filter = gpuImageAnaglifDistortionLeftFilter;

	public static final int MAX_ANGLE = 25;
	private boolean isGreedVisible;
	/**
	 * Cleared while an apply is running so repeated taps on apply, cancel or the grid switcher are
	 * ignored.
	 */
	protected boolean isClickable = true;
	/**
	 * Set by onCancel and checked by the background retry so a result that arrives after closing
	 * is dropped.
	 */
	private boolean isCanceled = false;


	public AnaglifDistortionViewFragment(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AnaglifDistortionViewFragment(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnaglifDistortionViewFragment(Context context) {
		super(context);
		init();
	}
	
	//---------------------------------------------------------------------------------------------
	
	public void show(EditActivity activity) {
		setActivity(activity);
		setBitmap(activity.getBitmap());
		
		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);
		// Focus is needed so that dispatchKeyEvent receives the back key.
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		gpuImage.setFilter(filter);
		initGridSwitcher(activity);
		
		// With no bitmap yet, the activity's showWater is called; onBitmapLoadedComplete later
		// sets the bitmap and calls hideWater.
		if (activity.getBitmap() == null) {
			activity.showWater();
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	private void initGridSwitcher(EditActivity activity) {
		
		// The switcher is inflated into the activity's header, outside this view, so onCancel must
		// remove it again.
		LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
		gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
		gridView.setOnClickListener(this);
	}
	
	private void switchGreed() {
		
		isGreedVisible = !isGreedVisible;
		gridView.setImageResource(isGreedVisible ? R.drawable.edit_tool_mask_greed_on : R.drawable.edit_tool_mask_greed_off);
		// The center grid overlay is shown or hidden together with the switcher icon.
		greedViewCenter.setVisibility(isGreedVisible ? VISIBLE : GONE);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only a back key press closes the overlay; every other key returns false without being
		// passed to super, so child views never see it.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			close();
			return true;
		}
		return false;
	}

	protected void close() {
		onCancel();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes all touches so they do not reach the activity views beneath the overlay.
		return true;
	}
	//---------------------------------------------------------------------------------------------

	protected void init() {

		LayoutInflater.from(getContext()).inflate(R.layout.view_edit_anaglif_distortion, this);
		findViewById(R.id.scrollerID).setVisibility(View.INVISIBLE);
		glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
		toolbarView = findViewById(R.id.toolbar);
		cancelView = findViewById(R.id.tool_cancel);
		applayView = findViewById(R.id.tool_applay);
		greedViewCenter = findViewById(R.id.greedViewCenter);

		
		gpuImage = new GPUImage(getContext());
		gpuImage.setGLSurfaceView(glSurfaceView);
		// CENTER_INSIDE keeps the whole image visible; measureChildWithMargins then sizes the
		// surface to the image's aspect ratio.
		gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		
		applayView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
		toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
		
		glSurfaceView.setOnTouchListener(new OnTouchListener() {
			
			private float startX = 0.0f;
			private float startY = 0.0f;
			
			// drag direction chosen once the touch moves past TOUCH_SLOP
			private int state = 0;
			private int STATE_NONE = 0;
			private int STATE_RIGHT = 1;
			private int STATE_LEFT = 2;
			private int STATE_TOP = 3;
			private int STATE_BOTTOM = 4;
			private float TOUCH_SLOP = 0.03f;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// A new press clears the distortion area and unlocks the drag direction.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					this.startX = event.getX();
					this.startY = event.getY();
					filter.setArea(0, 0);
					
					gpuImage.requestRender();
					state = STATE_NONE;
				}
				
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					
					// Positions become fractions of the view size, so the filter parameters do not
					// depend on pixel dimensions.
					float widthRatio = startX / v.getWidth();
					float heightRatio = startY / v.getHeight();
					float widthRatioNow = event.getX() / v.getWidth();
					float heightRatioNow = event.getY() / v.getHeight();

					// Delta is start minus current, so moving left or up gives a positive value;
					// for example, a start at 0.6 and current 0.4 gives 0.2, which selects
					// STATE_RIGHT.
					float widthRatioDelta = widthRatio - widthRatioNow;
					float heightRatioDelta = heightRatio - heightRatioNow;

					// Clamps the magnitude to 0.5 and keeps the sign; for example, -0.7 becomes
					// -0.5.
					widthRatioDelta = 	Math.signum(widthRatioDelta) * Math.min(Math.abs(widthRatioDelta), 0.5f);
					heightRatioDelta = 	Math.signum(heightRatioDelta) * Math.min(Math.abs(heightRatioDelta), 0.5f);

					// The direction is locked only while the state is NONE; the vertical test runs
					// second, so if both axes pass the 3% slop in one event, vertical wins.
					if (state == STATE_NONE) {
						if (Math.abs(widthRatioDelta) > TOUCH_SLOP) {
							state = widthRatioDelta > 0 ? STATE_RIGHT : STATE_LEFT;
						}

						if (Math.abs(heightRatioDelta) > TOUCH_SLOP) {
							state = heightRatioDelta > 0 ? STATE_BOTTOM : STATE_TOP;
						}
					}
					Log.e("asdfs", "" + state + " - " + widthRatioDelta + "    " + widthRatio);
					if (state == STATE_RIGHT) {
						if (filter != gpuImageAnaglifDistortionRightlFilter) {
							gpuImageAnaglifDistortionRightlFilter = new GPUImageAnaglifDistortionRightlFilter();
							filter = gpuImageAnaglifDistortionRightlFilter;
							gpuImage.setFilter(filter);
						}

						// The right filter's center is at least 0.5 and the left one's at most
						// 0.5. The area spans the current cross-axis position plus or minus the
						// delta: with heightRatioNow 0.5 and delta 0.2, the area is (0.3, 0.7) and
						// the shift is 0.02.
						filter.setOrtogonalCenter(Math.max(widthRatio, 0.5f));
						filter.setShift(widthRatioDelta * 0.1f);
						filter.setArea( heightRatioNow - widthRatioDelta
								,
								heightRatioNow + widthRatioDelta);
						gpuImage.requestRender();
					}


					if (state == STATE_LEFT) {
						if (filter != gpuImageAnaglifDistortionLeftFilter) {
							gpuImageAnaglifDistortionLeftFilter = new GPUImageAnaglifDistortionLeftFilter();
							filter = gpuImageAnaglifDistortionLeftFilter;

							gpuImage.setFilter(filter);
						}
						filter.setOrtogonalCenter(Math.min(widthRatio, 0.5f));
						filter.setShift(widthRatioDelta * 0.1f);
						filter.setArea(heightRatioNow - widthRatioDelta
										,
								heightRatioNow + widthRatioDelta);
						gpuImage.requestRender();
					}


					// The vertical cases mirror the horizontal ones with the axes swapped, using
					// heightRatio for the center and widthRatioNow for the area.
					if (state == STATE_BOTTOM) {
						if (filter != gpuImageAnaglifDistortionBotomFilter) {
							filter = gpuImageAnaglifDistortionBotomFilter;
							gpuImage.setFilter(filter);
						}

						filter.setOrtogonalCenter(Math.max(heightRatio, 0.5f));
						filter.setShift(heightRatioDelta * 0.1f);
						filter.setArea(widthRatioNow - heightRatioDelta
								,
								widthRatioNow + heightRatioDelta);
						gpuImage.requestRender();
					}

					if (state == STATE_TOP) {
						if (filter != gpuImageAnaglifDistortionTopFilter) {
							filter = gpuImageAnaglifDistortionTopFilter;
							gpuImage.setFilter(filter);
						}

						filter.setOrtogonalCenter(Math.min(heightRatio, 0.5f));
						filter.setShift(heightRatioDelta * 0.1f);
						filter.setArea(widthRatioNow - heightRatioDelta
								,
								widthRatioNow + heightRatioDelta);
						gpuImage.requestRender();
					}
					
				}
				
				// The end of a gesture resets the start point and direction; the last distortion
				// stays in the filter until the next press.
				if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) || (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
					this.startX = 0;
					this.startY = 0;

					state = STATE_NONE;
				}
				
				return true;
			}
		});
	}
	//---------------------------------------------------------------------------------------------
	
	@Override
	public void onClick(View v) {
		// Taps are dropped while an apply is in progress.
		if (!isClickable) return;
		
		if (applayView == v) onApplay();
		if (cancelView == v) close();
		if (gridView == v) switchGreed();
	}
	
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
		
		// Until GPUImage holds a source bitmap, children keep the default measurement.
		if (gpuImage == null || gpuImage.getBitmapSrc() == null) return;
		
		
		Bitmap btmp = gpuImage.getBitmapSrc();

		
		int widthParent = glSurfaceView.getMeasuredWidth();
		int heightParent = glSurfaceView.getMeasuredHeight();
		
		int allFrameWidth = widthParent;
		int allFrameHeight = heightParent;
				
		int widthImg = btmp.getWidth();
		int heightImg = btmp.getHeight();
		
		int widthResult = 0;
		int heightResult = 0;
		
		// fit the image aspect ratio inside the available area
		widthResult = (int) ((double)allFrameHeight * 1.0 / (double)heightImg * widthImg);
		heightResult = (int) ((double)allFrameWidth * 1.0 / (double)widthImg * (double)heightImg );
		
		widthResult = widthResult <= allFrameWidth ? widthResult : allFrameWidth;
		heightResult = heightResult <= allFrameHeight ? heightResult : allFrameHeight;
		
		int widthSpec = MeasureSpec.makeMeasureSpec(widthResult , MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(heightResult , MeasureSpec.EXACTLY);

		
		// The grid overlay gets the same exact size as the surface so it lines up with the
		// rendered image.
		glSurfaceView.measure(widthSpec, heightSpec);
		greedViewCenter.measure(widthSpec, heightSpec);
	}
//---------------------------------------------------------------------------------------------
	
	public void setBitmap(Bitmap bitmap) {
		gpuImage.setImage(bitmap);
	}
	

// listener ---------------------------------------------------------------------------------------------

	@Override
	public void onBitmapLoadedComplete() {
		// Called once the activity's bitmap is ready; it loads the bitmap into GPUImage and calls
		// hideWater to undo the showWater call from show().
		setBitmap(activity.getBitmap());
		activity.hideWater();
	}
	
	protected void onApplay() {
		isClickable = false;
		
		try {
			gpuImage.requestRender();
			// Reads back the image with the current filter settings at full size; the activity
			// takes this result and close() detaches the overlay.
			Bitmap bitmapWithFilterApplied = gpuImage.getBitmapWithFilterApplied();
			activity.setBitmap(bitmapWithFilterApplied);
			close();
		} catch (OutOfMemoryError e) {	
			isClickable = true;
			// Out of memory at full size: free caches before retrying from the stored undo image.
			// The current bitmap is released once a retry succeeds.
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
			// Stays false until a main-thread post from the background retry re-enables it.
			isClickable = false;
			
			// retry in the background with progressively smaller source images
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {

					activity.showWater();


					final Bitmap[] bmp = {null};

					DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.build();


					// Each attempt shrinks the target size: with a max size of 2000, ind 6 gives
					// 10000/6=1666 and ind 29 gives 344.
					for (int ind = 6; ind<30; ind++) {
						// Hands the previous attempt's bitmap (null on the first pass) to
						// Utils.resycle and clears caches before loading again.
						Utils.resycle(bmp[0]);
						ImageLoader.getInstance().clearMemoryCache();
						System.gc();

						try {


							// If no activity is stored, it is looked up from the context before
							// the undo image URL is read.
							if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity) {
								activity = Utils.getEditActivity(getContext());
							}

							String url = activity.getUndoBitmapUrl();
							int size = Utils.getImageMaxSize(getContext()) *5 /  ind;


							// The undo image is reloaded from its URL at the reduced size instead
							// of reusing the in-memory bitmap.
							bmp[0] = ImageLoader.getInstance().loadImageSync(url, new ImageSize(size, size), options);

							// A cancel during loading discards the loaded bitmap and ends the
							// attempts.
							if (isCanceled) {
								Utils.resycle(bmp[0]);
								return;
							}


							if (bmp[0] != null && !bmp[0].isRecycled()) {

								final Bitmap source = bmp[0];
								final Bitmap bitmap = gpuImage.getBitmapWithFilterApplied(source);

								// The filtered result is a separate bitmap, so the downscaled
								// source is recycled unless the filter returned the same object.
								if (bitmap != source && source != null) source.recycle();



								// The bitmap swap and close run on the main thread: the activity
								// gets the result, the previous bitmap goes to Utils.resycle, and
								// the overlay closes unless canceled meanwhile.
								Handler handler = new Handler(Looper.getMainLooper());
								handler.post(new Runnable() {

									@Override
									public void run() {
										if (isCanceled) return;
										Bitmap previous = activity.getBitmap();
										activity.setBitmap(bitmap);
										if (previous != bitmap) Utils.resycle(previous);
										isClickable = true;
										close();
									}
								});

								return;
							}

						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							ImageLoader.getInstance().clearMemoryCache();
							SvgHash.getInstance().getMap().clear();
							System.gc();
							continue;
						} catch (Throwable e) {
							e.printStackTrace();

							Handler handler = new Handler(Looper.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {
									isClickable = true;
									close();
								}
							});

							return;
						}
					}

					// Reached only if every size ran out of memory. On the main thread the progress
					// indicator is hidden and taps are re-enabled, but the overlay stays open.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable() {

						@Override
						public void run() {
							activity.hideWater();
							isClickable = true;
						}
					});
				}
			};

			Thread thread = new Thread(runnable);
			thread.start();


		} catch (Throwable e) {
			isClickable = true;
			e.printStackTrace();
			close();
		}
	}
	
	protected void onCancel() {
		// Set before detaching so any running background retry sees it and drops its result.
		isCanceled = true;
		if (getParent() instanceof ViewGroup) ((ViewGroup)getParent()).removeView(this);
		activity.setBackAndShareVisibility(View.VISIBLE);
		// Removes the grid switcher that initGridSwitcher added to the header.
		activity.getHeaderLayout().removeView(gridView);
		activity.hideWater();
	}
	
	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// After a layout change the activity's bitmap is reloaded into GPUImage, but only if it
		// exists and has not been recycled.
		if (changed) {
			Bitmap bitmap = activity.getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) setBitmap(bitmap);
		}
	}


	/**
	 * Copies the matrix's nine values and returns entry i; i must be 0 to 8.
	 */
	private float getValue(Matrix matrix, int i) {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[i];
	}

//---------------------------------------------------------------------------------------------		
}
