/*
 * Abstract full-screen editing panel that shows the activity's bitmap through GPUImage on a
 * GLSurfaceView. Subclasses re-filter the image as the PercentScroller moves, and the result is
 * committed as an AdjustAction. show() must run first, because it attaches the EditActivity that
 * apply, cancel and layout call into. Slider changes pass through updatePercentage() to the
 * subclass hook and then request a render. Apply reaches applayStandart either via CachedGlApply
 * or, when GPUImage needs the Galaxy Y workaround, via applayGalexy; applayStandart runs the
 * subclass action on a worker thread and posts results to the main thread.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.lights.paint.PaintView;
import com.torvirex.Camly.ui.edit.view.lights.paint.PaintViewController;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class BasePercentViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {

	/**
	 * Null until setActivity runs, usually through show().
	 */
	private EditActivity activity;
	
	private GLSurfaceView glSurfaceView;
	private View toolbarView;
	private View cancelView;
	private View applayView;
	private TextView toolNameView;
	private View sizeCenterView;
	
	private PercentScroller percentScroller;
	private PaintView paintView;
	
	protected GPUImage gpuImage;
	
	/**
	 * Gates onClick; cleared when an apply or close starts and set back only when an apply fails.
	 */
	private boolean isClickable = true;
	private String url;
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
			.considerExifParams(true).build();
	
	private boolean isCanceled = false;
	/**
	 * Built in init, with its no-cache path routed to applayStandart.
	 */
	private CachedGlApply cachedGlApply;
	
	private ImageView originalView;
	private PaintViewController paintViewController;
	
	public BasePercentViewFragment(final Context context) {
		super(context);
		// init() is overridable and runs inside the constructor, so a subclass override runs
		// before that subclass's own field initializers.
		init();
	}

	public BasePercentViewFragment(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BasePercentViewFragment(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Covers the view with black and sizes the GL surface to the bitmap's pixel size with no
	 * margins. After 500 ms it reloads the bitmap, and after 1000 ms it applies, restores the
	 * saved size and removes the cover.
	 */
	public void applayGalexy(){
		
		final int width, height;
		Bitmap original = activity.getBitmap();
		
		final View view = new View(getContext());
		view.setBackgroundColor(Color.BLACK);
		final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.size_center);
		frameLayout.addView(view, new FrameLayout.LayoutParams(-1, -1));
		
		if(original == null){
			close();
		}else{
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
			// Saved so the delayed runnable can put the surface back to its previous size.
			width = layoutParams.width;
			height = layoutParams.height;

			int w = original.getWidth();
			int h = original.getHeight();

			layoutParams.width = w;
			layoutParams.height = h;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			layoutParams.rightMargin = 0;
			layoutParams.leftMargin = 0;
			glSurfaceView.requestLayout();
			glSurfaceView.getParent().requestLayout();

			isClickable = false;
			// new Handler() uses the calling thread's looper, which is the main thread when
			// reached from onClick.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					gpuImage.setImage(activity.getBitmap());
					paintView.setImageBitmap(activity.getBitmap());
				}
			}, 500);
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					applayStandart();
					final ViewGroup.LayoutParams layoutParams = glSurfaceView.getLayoutParams();
					layoutParams.width = width;
					layoutParams.height = height;
					glSurfaceView.requestLayout();
					glSurfaceView.getParent().requestLayout();
					
					frameLayout.removeView(view);
				}
			}, 1000);
		}
	}
	
	public SurfaceView getGlSurfaceView() {
		return glSurfaceView;
	}
	
	public GPUImage getGpuImage() {
		return gpuImage;
	}
	
	@Override
	public void onPercentChanged(double percent) {
		// Ignores the argument and rereads the scroller inside updatePercentage().
		updatePercentage();
	}
	
	protected void onImageSetted(){
		
	}
	
	/**
	 * Applies the subclass's AdjustAction off the main thread. Every outcome posts its UI work
	 * back to the main looper, and the paint view's visibility is captured first so it can be
	 * restored after success.
	 */
	public void applayStandart(){
		isClickable = false;
		activity.showWater();
		final int paintViewOldVsibility = paintView.getVisibility();
		
		// When a mask controller exists, its title is added to the tracked screen name before the
		// ".Apply" suffix.
		GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + (paintViewController != null ? paintViewController.getTrackMaskScreenTitle() : "") + ".Apply");
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				
				try {
					Bitmap mask = null;
					final Bitmap bitmapSrc = gpuImage.getBitmapSrc();
					if(paintViewController != null){
						mask = paintViewController.getMask(bitmapSrc);
					}
					final AdjustAction action = applyFilterChild(); 
					try {
						// A failure while attaching the mask is reported through the activity's
						// no-space dialog with the action and error, and the panel closes.
						action.setMask(mask);
					} catch (final Throwable e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								isClickable = true;
								activity.hideWater();
								onApplayFinished();
								close();
								activity.showNoSpaceDialog(false, action, e);
							}
						});
						return;
					}
					final Bitmap bitmap = action.apply(bitmapSrc);
					// Only a usable result is recorded in history and shown; otherwise clicks are
					// re-enabled and the panel closes unchanged.
					if(bitmap != null && !bitmap.isRecycled()){
						activity.getHistory().addAction(action);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								activity.setBitmap(bitmap);
								
								paintView.setVisibility(paintViewOldVsibility);
								
								activity.hideWater();
								onApplayFinished();
								close();
							}
						});
						
					}else{
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								isClickable = true;
								activity.hideWater();
								onApplayFinished();
								close();
							}
						});
					}
				} catch (Throwable e) {
					// Catching Throwable also covers OutOfMemoryError; the panel stays open, and
					// the image memory cache and SVG map are cleared before a GC request.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							isClickable = true;
							activity.hideWater();
						}
					});
					onApplayFinished();
					e.printStackTrace();
					
					ImageLoader.getInstance().clearMemoryCache();
					SvgHash.getInstance().getMap().clear();
					System.gc();
				}
			}
			
		};
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Posts to the main looper so the worker thread in applayStandart can call it.
	 */
	private void onApplayFinished(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				cachedGlApply.onApplyFinished();
			}
		});
	}

	 private void close() {
		onCancel();
	}
	 
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = false;
		// Only back key-down is consumed, and it closes smoothly; super is never called, so no key
		// reaches child views.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				closeSmooth();
				result = true;
				break;
			}
		}
		return result;
	}
	
	public PercentScroller getSeekBar() {
		return percentScroller;
	}
	
	protected void init() {
		LayoutInflater li = LayoutInflater.from(getContext());
		li.inflate(R.layout.view_edit_lights_sun, this);

		glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
		paintView = (PaintView) findViewById(R.id.paint_view);

		toolbarView = findViewById(R.id.toolbar);
		cancelView = findViewById(R.id.tool_cancel);
		applayView = findViewById(R.id.tool_applay);
		toolNameView = (TextView) findViewById(R.id.tool_name);
		sizeCenterView = findViewById(R.id.size_center);

		percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
		
		gpuImage = new GPUImage(this.getContext());
		gpuImage.setGLSurfaceView(glSurfaceView);
		// CENTER_INSIDE fits the whole bitmap; measureChildWithMargins sizes the surface to match.
		gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
		ImageView cacheGlImageView = (ImageView) findViewById(R.id.cache_gl_view);
		// isShowHolderOnStart() is called here during construction, so overrides must not rely on
		// subclass fields.
		cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlImageView, isShowHolderOnStart()){

			@Override
			protected void applyWithoutCache() {
				applayStandart();
			}
			
		};
		
		applayView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
		toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
		
		percentScroller.setListener(this);
		
		glSurfaceView.setOnTouchListener(originalTouchListener);
	}
	
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
		// Shrinks the GL and cache views to the bitmap's aspect ratio inside the measured surface.
		// For a 1000x800 surface and a 2000x1000 bitmap, kw=0.5 and kh=0.8, so otw=1600 exceeds
		// 1000 and the width stays 1000. Meanwhile oth=500 fits, which gives 1000x500.
		if(gpuImage != null && gpuImage.getBitmapSrc() != null){
			int widthView, heightView;
			
			Bitmap bitmap = gpuImage.getBitmapSrc();
			int sw = widthView = glSurfaceView.getMeasuredWidth();
			int sh = heightView = glSurfaceView.getMeasuredHeight();
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			
			// fit the bitmap into the measured surface keeping its aspect ratio
			double kw = 1d * sw / w;
			double kh = 1d * sh / h;
			
			int otw = (int) (w * kh);
			int oth = (int) (h * kw);
			
			if(oth <= sh){
				heightView = oth;
			}
			if(otw <= sw){
				widthView = otw;
			}
			
			int widthViewMeasure = MeasureSpec.makeMeasureSpec(widthView, MeasureSpec.EXACTLY);
			int heightViewMeasure = MeasureSpec.makeMeasureSpec(heightView, MeasureSpec.EXACTLY);
			
			try{
				findViewById(R.id.gl_surface_view).measure(widthViewMeasure, heightViewMeasure);
				findViewById(R.id.cache_gl_view).measure(widthViewMeasure, heightViewMeasure);
			}catch(Throwable ex){
				ex.printStackTrace();
			}
			
		}
	}

	/**
	 * Any failure building the mask controller is only logged, and the panel works without a mask.
	 */
	public void initMaskFilter() {
		try {
			paintViewController = new PaintViewController(getContext(), this);
			paintViewController.initMaskFilter();
			
			originalView = paintViewController.getOriginalView();
			originalView.setOnTouchListener(originalTouchListener);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clamps to 0..255, e.g. 300 gives 255 and -4 gives 0.
	 */
	protected int normalizeColor(int color){
		if(color < 0){
			color = 0;
		}
		if(color > 255){
			color = 255;
		}
		return color;
	}
	
	
	protected void onApplay(){
		
		if(paintViewController != null){
			// A false result from the controller stops the apply.
			if(!paintViewController.chechShopController()) return;
		}
		
		// On devices needing the GPUImage Galaxy Y workaround the delayed path is used; otherwise
		// CachedGlApply handles apply.
		if(GPUImage.needsGalaxyYHack()){
			applayGalexy();
		}else{
			if(cachedGlApply != null)
				cachedGlApply.onApplay();
		}
	}
	
	@Override
	public void onBitmapLoadedComplete() {
		setBitmap(activity.getBitmap());
		activity.hideWater();
	}
	
	/**
	 * Detaches the panel and undoes what show() changed on the activity, whether the panel was
	 * cancelled or just applied.
	 */
	protected void onCancel(){
		if(paintViewController != null){
			paintViewController.clearMaskFilter();
		}
		
		isClickable = false;
		isCanceled = true;
		// GL teardown and removal happen only while the panel is still attached to a parent.
		if(getParent() instanceof ViewGroup){
			gpuImage.deleteImage();
			
			glSurfaceView.setVisibility(GONE);
			sizeCenterView.setVisibility(GONE);
			
			((ViewGroup)getParent()).removeView(this);
		}
		activity.setBackAndShareVisibility(View.VISIBLE);
		activity.hideWater();
		
		//remove logo
		try {
			activity.getHeaderLayout().findViewById(R.id.logo).setVisibility(View.GONE);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if(paintViewController != null){
			paintViewController.removeShopController();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(isClickable){
			if (applayView == v) {
				onApplay();
			}
			if (cancelView == v) {
				closeSmooth();
			}
		}
	}

	private boolean isCloseInProcess = false;
	/**
	 * The guard makes repeated back or cancel presses run only once. A separate CachedGlApply,
	 * without a waiter, ends in close().
	 */
	private void closeSmooth() {
		if(isCloseInProcess) return;
		isCloseInProcess = true;
		isClickable = false;
		
		CachedGlApply cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {

			@Override
			protected void applyWithoutCache() {
				close();
				onApplyFinished();
			}
			
			@Override
			protected void showWaiter() {
			}
		};
		cachedGlApply.onApplay();
	
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Reloads the bitmap when the size changes so GPUImage refits it.
		if (changed) {
			setBitmap(activity.getBitmap());
		}
	}

	protected boolean isShowHolderOnStart(){
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches not handled by children, so they don't reach views behind the panel.
		return true;
	}
	
	/**
	 * Blends src toward filtered per channel by percent and writes the result into filtered with
	 * alpha forced opaque. For example, 100 toward 200 at 0.25 gives 125. Values outside 0..1
	 * extrapolate and are clamped, and src must be at least as long as filtered.
	 */
	protected void percentageApplay(int[] src, int[] filtered, double percent){
		for (int i = 0; i < filtered.length; i++) {
			int f = src[i];
			int fB = (f >> 16) & 0xFF;
			int fG = (f >> 8) & 0xFF;
			int fR = f & 0xFF;

			int sB = (filtered[i] >> 16) & 0xFF;
			int sG = (filtered[i] >> 8) & 0xFF;
			int sR = filtered[i] & 0xFF;

			int tB = (int) (1.0*fB + ((sB - fB) * percent));
			int tG = (int) (1.0*fG + ((sG - fG) * percent));
			int tR = (int) (1.0*fR + ((sR - fR) * percent));

			
			if(tB < 0 ){
				tB = 0;
			}
			
			if(tB > 255 ){
				tB = 255;
			}
			
			if(tG < 0 ){
				tG = 0;
			}
			
			if(tG > 255 ){
				tG = 255;
			}

			if(tR < 0 ){
				tR = 0;
			}
			
			if(tR > 255 ){
				tR = 255;
			}
			
			filtered[i] = 0xFF000000 | (tB << 16) | (tG << 8) | tR;
		}

		
	}
	
	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}

	public void setBitmap(Bitmap bitmap) {
		gpuImage.setImage(bitmap);
		paintView.setImageBitmap(bitmap);
		
		onImageSetted();
	}
	
	public void setTitle(int id){
		toolNameView.setText(id);
	}

	/**
	 * Order matters: the activity is set first, because the bitmap, the visibility change and the
	 * waiter all go through it.
	 */
	public void show(EditActivity activity) {
		setActivity(activity);
		setBitmap(activity.getBitmap());
		
		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		
		// No bitmap yet: the waiter shows until onBitmapLoadedComplete loads it.
		if(this.activity.getBitmap() == null){
			this.activity.showWater();
		}
		
		initMaskFilter();
		
		GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());
	}
	
	private void updatePercentage(){
		double percent = 1d * percentScroller.getPercent();
		updatePercentage((float) percent);
		// The subclass sets its filter parameters first, so the render reflects the new slider
		// position.
		gpuImage.requestRender();
	}
	
	protected void updatePercentage(float f){
		
	}
	
	// shows the unfiltered image while pressed
	private OnTouchListener originalTouchListener = new OnTouchListener() {
		// Paint view visibility from press time, restored on release.
		private int oldVisibility = 0;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				// A plain GPUImageFilter shows the source image. On release, updatePercentage()
				// lets the subclass reinstall its own filter.
				gpuImage.setFilter(new GPUImageFilter());
				gpuImage.requestRender();
				
				oldVisibility = paintView.getVisibility();
				paintView.setVisibility(INVISIBLE);
			}
			
			if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
				paintView.setVisibility(oldVisibility);
				
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					
					@Override
					public void run() {
						updatePercentage();
						
					}
				});
			}
			
			return true;
		}
	};

	/**
	 * Called on the worker thread in applayStandart; the returned action is applied to the
	 * GPUImage source bitmap.
	 */
	protected abstract AdjustAction applyFilterChild();
	
	/**
	 * Base name for analytics screens; apply adds the mask title and ".Apply".
	 */
	abstract public String getScreenTitleForTrack();
	
	
}
