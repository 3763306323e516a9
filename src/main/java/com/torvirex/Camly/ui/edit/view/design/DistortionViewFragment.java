/*
 * Previews an adjustable GPU filter over the edit activity's current bitmap in a GLSurfaceView,
 * and on apply bakes the filter into a new bitmap that replaces the activity's. show() must come
 * first: it sets the activity, loads the image, installs the Adjuster's filter and adds the grid
 * button to the header. After that, the seek bar and percent scroller pass percentages to the
 * Adjuster and request a re-render. Apply goes through the optional subscription or pro check and
 * then CachedGlApply, whose no-cache path runs onApplayOld on a worker thread and posts every UI
 * change to the main looper. A finished apply calls close(), which leads to onCancel; that removes
 * the panel and restores the activity's header controls.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyProNoHistory;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.GreedView;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class DistortionViewFragment extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PercentScroller.Listener, IBitmapLoadListener {
    protected GLSurfaceView glSurfaceView;
    protected EditActivity activity;
    protected GPUImage gpuImage;
    private SeekBar seekBar;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    protected PercentScroller percentScroller;
    /**
     * Blocks onClick while it is false. The apply and close paths clear it so a second tap cannot
     * start another run.
     */
    protected boolean isClickable = true;
    private TextView toolNameView;
    private ImageView gridView;
    private GreedView greedViewCenter;
    private Adjuster adjuster;
    private CachedGlApply cachedGlApply;
    /**
     * Set by onCancel and polled by the out-of-memory retry loop, so a load that finishes after
     * the panel has closed is dropped.
     */
    private boolean isCanceled = false;
    private SubscriptionBanner subscriptionBanner;
    /**
     * Read by show() to create the subscription banner and by onApplay to gate applying.
     */
    private boolean isPurchaseBySubscription = false;
    private ShopNotifyControllerOnlyProNoHistory proBanner;
    /**
     * Same role as isPurchaseBySubscription, but for the pro banner.
     */
    private boolean isPurchaseByPro = false;

    public DistortionViewFragment(Context context) {
        super(context);

        init();
    }

    public DistortionViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DistortionViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }


    /**
     * Closes through a one-off CachedGlApply that passes false for showing the image and has an
     * empty showWaiter, so no waiter appears. Its no-cache path closes the panel.
     */
    private void closeSmooth(){
        // Guards against a second back or cancel press starting another close.
        if(isCloseInProcess){
            return;
        }

        isCloseInProcess = true;
        isClickable = false;

        CachedGlApply apply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {
            @Override
            protected void showWaiter() {

            }
            @Override
            protected void applyWithoutCache() {
                DistortionViewFragment.this.close();
                onApplyFinished();
            }
        };
        apply.onApplay();
    }

    /**
     * Consumes only back-key presses. Every other key returns false without calling super, so
     * child views never receive it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction()==KeyEvent.ACTION_DOWN){
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    closeSmooth();
                    return true;
            }
        }

        return false;
    }

    /**
     * Runs from every constructor. It inflates the layout into this FrameLayout, binds GPUImage to
     * the surface with CENTER_INSIDE scaling, and makes onApplayOld the fallback when
     * CachedGlApply applies without a cache.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion, this);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
        greedViewCenter = (GreedView) findViewById(R.id.greedViewCenter);
        toolNameView = (TextView) findViewById(R.id.tool_name);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), isImageShowOnStart()) {
            @Override
            protected void applyWithoutCache() {
                onApplayOld();
            }
        };

        // Starts at the midpoint, which matches the adjust(0.50) that show() applies to the
        // filter.
        seekBar.setProgress(seekBar.getMax() / 2);
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);


        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        seekBar.setOnSeekBarChangeListener(this);
        percentScroller.setListener(this);


        // While touched, the image is shown without the filter
        glSurfaceView.setOnTouchListener(new OnTouchListener() {
            private GPUImageFilter filterTemp = null;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Stashes the live filter so a plain GPUImageFilter can draw the unfiltered
                    // image while the finger is down.
                    filterTemp = gpuImage.getFilter();
                    gpuImage.setFilter(new GPUImageFilter());
                    gpuImage.requestRender();
                }

                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // Restores the filter only if a down event stored one. onPercentChanged then
                    // re-applies the scroller's current strength and re-renders.
                    if (filterTemp != null) {
                        gpuImage.setFilter(filterTemp);
                        onPercentChanged(percentScroller.getPercent());
                    }
                }

                return true;
            }
        });
    }

    /**
     * Passed to CachedGlApply at construction. Subclasses override it to change that start-up
     * setting.
     */
    protected boolean isImageShowOnStart() {
        return true;
    }

    /**
     * Hook that runs on the main thread right after a new bitmap has been set on the activity. It
     * is empty here.
     */
    protected void onResultSeted() {

    }

    /**
     * Each banner check runs only when its flag is set and show() has created that banner. A false
     * result aborts the apply and leaves the panel open.
     */
    protected void onApplay() {
        if (isPurchaseBySubscription && subscriptionBanner != null) {
            if (!subscriptionBanner.checkForApply(applayView)) {
                return;
            }
        }
        if (isPurchaseByPro && proBanner != null) {
            if (!proBanner.checkForApply(applayView)) {
                return;
            }
        }

        cachedGlApply.onApplay();
    }

    /**
     * Shows the waiter and runs the apply on a new thread. A usable result adds the action to
     * history on the worker thread, then sets the bitmap and closes the panel on the main thread.
     * A null or recycled result keeps the panel open with clicks re-enabled.
     */
    protected void onApplayOld() {
        isClickable = false;
        activity.showWater();

        Runnable applyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearFingerMaskCache();
                    // Builds the action from the filter title and strength shown at this moment,
                    // and applies it to GPUImage's source bitmap.
                    Action action = getAdjustAction();
                    final Bitmap bitmap = action.apply(gpuImage.getBitmapSrc());

                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(action);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                onResultSeted();

                                activity.hideWater();
                                close();
                                onApplayFinished();
                            }
                        });
                        return;
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.hideWater();
                            onApplayFinished();
                        }
                    });
                }
                catch (OutOfMemoryError e) {
                    // On out-of-memory, frees the image-loader and SVG caches before falling back
                    // to the reduced-size retries.
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    // The current bitmap is released once a retry succeeds.

                    System.gc();

                    isClickable = false;
                    activity.showWater();

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();

                    // Retry with a smaller image on each step until it fits in memory
                    Bitmap bitmap = null;
                    // Runs scale from 6 to 29, which is 24 attempts. maxSize is max*5/scale, so a
                    // maximum of 3000 gives 2500 on the first try and 517 on the last.
                    for (int scale = 5+1; scale < 25+5; scale++) {
                        // Frees the previous attempt's bitmap and the caches before loading a
                        // smaller one.
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            // Recovers the activity from the context if the field is null. The
                            // cast is made only after an instanceof check.
                            if (activity == null){
                                if (Utils.getEditActivity(getContext()) instanceof  EditActivity){
                                    activity = Utils.getEditActivity(getContext());
                                }
                            }

                            // Reloads from the activity's undo image URL rather than reusing the
                            // in-memory bitmap. ImageSize and the EXACTLY scale type cap the
                            // decode at maxSize.
                            String path = activity.getUndoBitmapUrl();
                            final int maxSize = (Utils.getImageMaxSize(getContext()) * 5) / scale;
                            bitmap = ImageLoader.getInstance().loadImageSync(path, new ImageSize(maxSize, maxSize), options);

                            // Discards the load if the panel was cancelled while it was decoding.
                            if (isCanceled) {
                                Utils.resycle(bitmap);
                                return;
                            }

                            // A failed or recycled decode moves on to the next, smaller size.
                            if (bitmap == null || bitmap.isRecycled()) {
                                continue;
                            }

                            // Renders the current filter onto the reloaded bitmap. The input is
                            // recycled only when a separate copy comes back. Unlike the first
                            // attempt, this path adds nothing to the history.
                            final Bitmap copy = gpuImage.getBitmapWithFilterApplied(bitmap);
                            if (copy != bitmap && bitmap != null) {
                                bitmap.recycle();
                            }

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checks cancellation again, because the panel may have closed
                                    // between the post and this run.
                                    if (isCanceled) {
                                        return;
                                    }

                                    Bitmap previous = activity.getBitmap();
                                    activity.setBitmap(copy);
                                    // Recycles the old activity bitmap only when it is a different
                                    // object from the one just set.
                                    if (previous != copy) Utils.resycle(previous);
                                    onResultSeted();
                                    isClickable = true;
                                    activity.hideWater();
                                    close();
                                    onApplayFinished();
                                }
                            });

                            return;
                        } catch (OutOfMemoryError bad) {
                            bad.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable throwable) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;

                                    if (activity != null) {
                                        activity.hideWater();
                                    }
                                    close();
                                    onApplayFinished();
                                }
                            });

                            return;
                        }
                    }

                    // Runs only after all 24 sizes have failed. The panel stays open with clicks
                    // re-enabled.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            if (activity != null) {
                                activity.hideWater();
                            }
                            onApplayFinished();
                        }
                    });
                } catch (final Throwable e) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;

                            e.printStackTrace();
                            activity.hideWater();
                            onApplayFinished();
                            close();
                        }
                    });

                }
            }
        };

        // A plain thread does the heavy work. Every view and activity update inside it is posted
        // to the main looper.
        Thread thread = new Thread(applyRunnable);
        thread.start();
    }


    /**
     * Used on every successful or failed-with-error apply. Subclasses can override it to change
     * what closing means.
     */
    protected void close() {
        onCancel();
    }

    public GPUImage getGpuImage() {
        return gpuImage;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Wraps the Adjuster's mapping of the scroller's current percent, so the stored action carries
     * the strength the preview shows.
     */
    protected Action getAdjustAction() {
        return new AdjustAction(adjuster.getFilterTitle(),
                adjuster.mapPercentage(percentScroller.getPercent()),getContext());
    }

    /**
     * Reports the end of an apply to cachedGlApply. onApplayOld calls it on every outcome.
     */
    private void onApplayFinished() {
        cachedGlApply.onApplyFinished();
    }

    /**
     * After normal measuring, re-measures the GL surface and grid overlay to the largest box with
     * the bitmap's aspect ratio that fits the surface's measured area. For example, an area of
     * 1080x1500 with a 4000x3000 bitmap gives width 2000, capped to 1080, and height 810, so the
     * result is 1080x810.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            Bitmap bitmap = gpuImage.getBitmapSrc();

            int lastHeight = glSurfaceView.getMeasuredHeight();
            int lastWidth = glSurfaceView.getMeasuredWidth();

            int fullWidth = bitmap.getWidth();
            int fullHeight = bitmap.getHeight();

            // Fit the image aspect ratio into the measured area
            int width = (int) (lastHeight * 1d / fullHeight * fullWidth);
            int height = (int) (lastWidth * 1d / fullWidth * fullHeight);

            if (height > lastHeight) {
                height = lastHeight;
            }

            if (width > lastWidth) {
                width = lastWidth;
            }

            glSurfaceView.measure(MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

            greedViewCenter.measure(MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Bitmap bitmap;
        // The activity must already be set, by show() or setActivity, before the first layout,
        // because this dereferences it whenever the bounds change.
        if (changed && (bitmap = activity.getBitmap()) != null && !bitmap.isRecycled()) {
            setBitmap(bitmap);
        }
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * The activity is set before setBitmap and addView because onLayout reads it. Until
     * this.adjuster is assigned, percentage callbacks are ignored.
     */
    public void show(EditActivity activity, Adjuster adjuster, String filterTitle) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        adjuster.adjust(0.50);
        gpuImage.setFilter(adjuster.getFilter());

        this.adjuster = adjuster;

        initGridSwitcher(activity);

        // With no bitmap yet, the waiter stays until onBitmapLoadedComplete loads the image and
        // hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        toolNameView.setText(filterTitle == null ? "" : filterTitle);

        // The purchase flags must be set before show(), since the banners are created only here.
        if (isPurchaseBySubscription) {
            subscriptionBanner = new SubscriptionBanner();
            subscriptionBanner.show((FrameLayout) findViewById(R.id.size_center));
        }
        if (isPurchaseByPro) {
            proBanner = new ShopNotifyControllerOnlyProNoHistory();
            proBanner.show((FrameLayout) findViewById(R.id.size_center));
        }
    }

    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * One listener serves the apply, cancel and grid buttons. Every click is ignored while
     * isClickable is false.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable) {
            return;
        }

        if (applayView == v) {
            onApplay();
        }

        if (cancelView == v) {
            closeSmooth();
        }

        if(gridView == v){
            switchGreed();
        }
    }

    /**
     * Cycles the overlay's section count and swaps the header icon to match.
     */
    private void switchGreed() {
        greedViewCenter.switchSectionsCount();
        gridView.setImageResource(greedViewCenter.getIconResId());
    }

    /**
     * Does nothing before show() assigns the adjuster.
     */
    @Override
    public void onPercentChanged(double percent) {
        if (adjuster != null) {
            adjuster.adjust(percent );
            gpuImage.requestRender();
        }
    }

    public static final int MAX_ANGLE = 25;
    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Maps progress onto 0..1 by the bar's max. For example, 50 of 100 gives 0.5.
        float adjusterPercentage = progress / (float) seekBar.getMax();
        if (adjuster != null) {
            adjuster.adjust(adjusterPercentage);
            gpuImage.requestRender();
        }
    }


    private boolean isCloseInProcess = false;
    /**
     * Sets isCanceled first so that pending background work drops its result. It then detaches the
     * panel, restores the back and share buttons, removes the header grid button and hides the
     * waiter and any banner.
     */
    protected void onCancel() {
        isCanceled = true;

        if(getParent() instanceof  ViewGroup){
            ((ViewGroup) getParent()).removeView(this);
        }

        activity.setBackAndShareVisibility(VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();

        if(subscriptionBanner!= null){
            subscriptionBanner.hide();
        }

        if(proBanner!= null){
            proBanner.hide();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Consumes every touch so that nothing reaches the views beneath the panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Inflates the grid switcher into the activity's header rather than into this panel, which is
     * why onCancel removes it from there.
     */
    private void initGridSwitcher(EditActivity activity){
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * Loads the activity's bitmap into the preview once it is ready, and hides the waiter that
     * show() raised.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());

        activity.hideWater();
    }


    public void setPurchaseBySubscription(boolean purchaseBySubscription) {
        isPurchaseBySubscription = purchaseBySubscription;
    }

    /**
     * Turning pro on clears the subscription flag, so the pro banner takes its place.
     */
    public void setPurchaseByPro(boolean purchaseByPro) {
        if (purchaseByPro) {
            isPurchaseBySubscription = false;
        }
        isPurchaseByPro = purchaseByPro;
    }

    private float getValue(Matrix matrix4, int index){
        float[] values = new float[9];
        matrix4.getValues(values);

        float s = values[index];

        return s;
    }
}
