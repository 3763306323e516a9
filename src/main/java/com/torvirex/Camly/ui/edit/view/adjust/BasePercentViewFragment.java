/*
 * Hosts one image adjustment screen as an overlay view: a GPUImage renders the activity's bitmap
 * into a GL surface, a paint view on top edits a mask, and a percent scroller drives the effect
 * strength through the updatePercentage(float) hook. Callers set the activity and call show, which
 * attaches the view, loads the bitmap, builds the mask controller and banners, and restores a
 * saved GL scale. Pan and zoom go through a MatrixControllerBaseLight that shares motionMatrix
 * with MatrixStateSaver and rewrites the renderer's cube vertices. Apply builds an AdjustAction on
 * a worker thread, adds the mask, renders the source bitmap, records history and posts the result
 * back to the main thread. Every exit path ends in onCancel, and isClickable blocks the toolbar
 * while work is pending.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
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
import com.torvirex.Camly.ui.edit.view.adjust.paint.MatrixControllerBaseLight;
import com.torvirex.Camly.ui.edit.view.adjust.paint.PaintView;
import com.torvirex.Camly.ui.edit.view.adjust.paint.PaintViewController;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyProNoHistory;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.filter.applay.LongTouchListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAlphaBlendFilter2;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public abstract class BasePercentViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {
    public GPUImage gpuImage;
    public EditActivity activity;
    private GLSurfaceView glSurfaceView;
    protected ImageView originalView;
    private View toolbarView, cancelView;
    protected View applayView;
    private TextView toolNameView;
    private PercentScroller percentScroller;
    private CachedGlApply cachedGlApply;
    protected boolean isCanceled = false;
    protected boolean isClickable = true;
    private View sizeCenterView;

    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    /**
     * Filter that was active before showOriginalImage swapped in a plain GPUImageFilter;
     * hideOriginalImage puts it back.
     */
    public GPUImageFilter oldFilter;
    private MatrixStateSaver matrixStateSaver;
    protected MatrixControllerBaseLight matrixController;
    private PaintView paintView;
    public PaintViewController paintViewController;
    private boolean isCloseInProcess = false;
    private SubscriptionBanner subscriptionBanner;
    private boolean isPurchaseBySubscription;

    /**
     * Clamps a channel value to 0..255, so -5 gives 0 and 300 gives 255.
     */
    protected int normalizeColor(int color) {
        if (color < 0) color = 0;
        if (color > 255) color = 255;

        return color;
    }

    /**
     * Blends each RGB channel linearly from source toward target and writes the result into
     * trgPixels. For example sRed 100, tRed 200 and percentage 0.25 give 100 + 100 * 0.25 = 125.
     * The loop runs over trgPixels.length, so srcPixels must be at least that long. A percentage
     * outside 0..1 extrapolates, which is why the results are clamped.
     */
    protected void percentageApplay(int[] srcPixels, int[] trgPixels, double percentage) {

        for (int i = 0; i < trgPixels.length; i++) {

            int sRed = (srcPixels[i] >> 16) & 0xFF;
            int sGreen = (srcPixels[i] >> 8) & 0xFF;
            int sBlue = srcPixels[i] & 0xFF;

            int tRed = (trgPixels[i] >> 16) & 0xFF;
            int tGreen = (trgPixels[i] >> 8) & 0xFF;
            int tBlue = trgPixels[i] & 0xFF;

            int rResult = (int) ((sRed * 1.0) + ((tRed - sRed) * percentage));
            int gResult = (int) ((sGreen * 1.0) + ((tGreen - sGreen) * percentage));
            int bResult = (int) ((sBlue * 1.0) + ((tBlue - sBlue) * percentage));

            if (rResult < 0) rResult = 0;
            if (rResult > 255) rResult = 255;
            if (gResult < 0) gResult = 0;
            if (gResult > 255) gResult = 255;
            if (bResult < 0) bResult = 0;
            if (bResult > 255) bResult = 255;

            // Alpha is forced to opaque, and both inputs' alpha is dropped.
            trgPixels[i] = 0xff << 24 | (rResult << 16) | (gResult << 8) | bResult;
        }
    }

    /**
     * One shared instance: the matrix controller edits it, MatrixStateSaver receives it, and its
     * mapping of the cube vertices moves the rendered image.
     */
    protected Matrix motionMatrix = new Matrix();
    /**
     * Gives the subclass first claim on GL touches through onTouchGl; unclaimed events drive pan
     * and zoom. It returns true either way, so the surface keeps receiving the rest of the
     * gesture.
     */
    public OnTouchListener originalTouchListener = new OnTouchListener() {
        private int oldVisibility = View.VISIBLE;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!BasePercentViewFragment.this.onTouchGl(v, event)) {

                if (matrixController == null) {
                    matrixController = createMatrixControllerBaseLight();
                }
                matrixController.setMatrix(motionMatrix);

                // Sizes are refreshed on every event so the controller's bounds follow the current
                // bitmap and the current surface size.
                matrixController.setBitmapSize(gpuImage.getBitmapSrc());
                matrixController.setViewSize(glSurfaceView);

                matrixController.onTouchEvent(event);
                // Writes the transformed CUBE vertices into the renderer's own cube array;
                // requestRender then draws a frame with the quad in its new place.
                motionMatrix.mapPoints(gpuImage.getRenderer().getCube(), GPUImageRenderer.CUBE);

                // The paint overlay gets the same controller so the mask stays aligned with the
                // moved image.
                paintView.setMatrixController(matrixController);

                gpuImage.requestRender();
                BasePercentViewFragment.this.onMotionMatrixChanged();
            }
            return true;
        }
    };

    /**
     * Builds the controller with an updateMatrix that pushes the matrix to the renderer, repaints
     * the mask and notifies subclasses. The null checks matter because init creates this
     * controller before gpuImage and paintView exist.
     */
    private MatrixControllerBaseLight createMatrixControllerBaseLight() {
        return new MatrixControllerBaseLight(getContext()) {
            @Override
            public void updateMatrix() {
                super.updateMatrix();
                if (motionMatrix != null && gpuImage != null) {
                    motionMatrix.mapPoints(gpuImage.getRenderer().getCube(), GPUImageRenderer.CUBE);
                    gpuImage.requestRender();
                }

                if (paintView != null) {
                    paintView.invalidate();
                }

                BasePercentViewFragment.this.onMotionMatrixChanged();
            }
        };
    }

    /**
     * Subclass hook, called after every touch-driven or controller-driven matrix change.
     */
    protected void onMotionMatrixChanged() {

    }

    /**
     * Read once in init and handed to CachedGlApply.
     */
    protected boolean isShowHolderOnStart() {
        return true;
    }

    public PercentScroller getSeekBar() {
        return percentScroller;
    }

    public abstract String getScreenTitleForTrack();

    public GPUImage getGpuImage() {
        return gpuImage;
    }

    /**
     * Every constructor ends in init, so each overridable method that init calls runs before the
     * subclass's own field initializers.
     */
    public BasePercentViewFragment(Context context) {
        super(context);
        init();
    }

    public BasePercentViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasePercentViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Called from onCancel, so it runs on every close path; does nothing when the subclass
     * disables matrix saving.
     */
    private void setCloseGlScale() {
        if (!isSaveMatrixSupport())
            return;

        matrixStateSaver.setActivity(activity);
        matrixStateSaver.setCloseGlScale();
    }

    /**
     * Called from show once the activity is known. The paint view is rebound to the controller
     * afterward so the overlay follows whatever scale the saver applied.
     */
    private void setInitialGLScale(EditActivity activity) throws Throwable {
        if (!isSaveMatrixSupport())
            return;

        matrixStateSaver.setActivity(activity);
        matrixStateSaver.setInitialGLScale();
        paintView.setMatrixController(matrixController);
    }

    /**
     * Called from the constructor through init, so an override must not depend on subclass fields;
     * the same holds for isShowHolderOnStart and isSaveMatrixSupport.
     */
    protected int getBaseLayout() {
        return R.layout.view_edit_lights_sun;
    }

    protected boolean isPaintTutorialAnimationNeed() {
        return true;
    }

    protected boolean isSaveMatrixSupport() {
        return true;
    }

    /**
     * The inflated layout must provide every id looked up below plus cache_gl_view, and
     * size_center must be a FrameLayout_DispatchTouchListener. MatrixStateSaver is built last
     * because it needs both the controller and gpuImage.
     */
    protected void init() {
        matrixController = createMatrixControllerBaseLight();
        matrixController.setMatrix(motionMatrix);

        LayoutInflater.from(getContext()).inflate(getBaseLayout(), this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        paintView = (PaintView) findViewById(R.id.paint_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        toolNameView = (TextView) findViewById(R.id.tool_name);
        sizeCenterView = findViewById(R.id.size_center);

        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);

        // Once the current filter is a GPUImageFilterGroup, setFilter calls are ignored, so a
        // group can't be replaced that way. Only setFilter is blocked; showOriginalImage and
        // hideOriginalImage switch filters with setFilterForce.
        gpuImage = new GPUImage(getContext()) {
            @Override
            public void setFilter(GPUImageFilter filter) {
                if (getFilter() instanceof GPUImageFilterGroup) {
                    return;
                }
                super.setFilter(filter);
            }
        };

        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheView = (ImageView) findViewById(R.id.cache_gl_view);

        // Its uncached apply path is applayStandart, so the apply button ends in the background
        // apply below.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheView, isShowHolderOnStart(), isSaveMatrixSupport()) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        percentScroller.setListener(this);

        // All touches on the GL surface go to the pan, zoom and subclass listener above.
        glSurfaceView.setOnTouchListener(originalTouchListener);

        subscribeOriginalByLongTouch();

        matrixStateSaver = new MatrixStateSaver(matrixController, gpuImage, motionMatrix);
    }

    /**
     * A long press anywhere in size_center shows the unfiltered image, and ending the press
     * restores the filter.
     */
    protected void subscribeOriginalByLongTouch() {
        ((FrameLayout_DispatchTouchListener) findViewById(R.id.size_center)).
                addOnTouchListener(new LongTouchListener() {
                    @Override
                    protected void onCancelLongPress() {
                        BasePercentViewFragment.this.hideOriginalImage();
                    }

                    @Override
                    protected void onStartLongPress() {
                        BasePercentViewFragment.this.showOriginalImage();
                    }
                });
    }

    /**
     * Apply path taken when GPUImage.needsGalaxyYHack() is true. A black cover hides the screen
     * while the GL surface is resized to the bitmap's pixel size with zero margins. After 500 ms
     * the bitmap is reloaded at that size; after 1000 ms the standard apply runs, the saved width
     * and height come back and the cover is removed. new Handler() binds to the calling thread's
     * Looper, so this must be called on the main thread.
     */
    public void applayGalexy() {
        View v = new View(getContext());
        v.setBackgroundColor(Color.BLACK);
        final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.size_center);
        frameLayout.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        final Bitmap srcBitmap = activity.getBitmap();

        if (srcBitmap == null) {
            close();
            return;
        }
        final FrameLayout.LayoutParams layoutParams = (LayoutParams) glSurfaceView.getLayoutParams();

        // These are the raw layout-param values, which may be MATCH_PARENT or WRAP_CONTENT
        // constants; they are restored unchanged later.
        final int width = layoutParams.width;
        final int height = layoutParams.height;

        final int newWidth = srcBitmap.getWidth();
        final int newHeight = srcBitmap.getHeight();

        layoutParams.width = newWidth;
        layoutParams.height = newHeight;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;
        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();

        // Blocks toolbar clicks until the delayed apply has finished.
        isClickable = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gpuImage.setImage(activity.getBitmap());
                paintView.setImageBitmap(activity.getBitmap());
            }
        }, 500);

        Runnable applayRunnable;
        new Handler().postDelayed(applayRunnable = new Runnable() {
            @Override
            public void run() {
                applayStandart();
                ViewGroup.LayoutParams layoutParams = glSurfaceView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();
                frameLayout.removeView(v);
            }
        }, 1000);
    }

    /**
     * On the calling thread it disables clicks, shows the waiter and records the paint view's
     * visibility, then starts a worker thread. The worker gets the mask from paintViewController
     * (null without one), asks the subclass for an AdjustAction, attaches the mask and applies the
     * action to the source bitmap. Only a non-null, non-recycled result is added to history and
     * shown, and then the screen closes. Otherwise clicks are re-enabled and the screen stays
     * open.
     */
    public void applayStandart() {
        isClickable = false;
        activity.showWater();
        final int paintViewOldVsibility = paintView.getVisibility();
        // The tracked name is the screen title, then the mask title when a controller exists, then
        // ".Apply"; a title T with an empty mask title gives "T.Apply".
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + (paintViewController != null ? paintViewController.getTrackMaskScreenTitle() : "") + ".Apply");

        Runnable applayTask = new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap srcBitmap = gpuImage.getBitmapSrc();
                    Bitmap bitmap = null;
                    if (paintViewController != null) {
                        bitmap = paintViewController.getMask(srcBitmap);
                    }

                    final AdjustAction action = applyFilterChild();

                    try {
                        action.setMask(bitmap);
                        onAdjustMaskSetted(action);
                    } catch (final Throwable exp) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                                onApplayFinished();
                                close();
                                activity.showNoSpaceDialog(false, action, exp);
                            }
                        });

                        return;
                    }

                    final Bitmap bitmapNew = action.apply(srcBitmap);

                    if (bitmapNew != null && !bitmapNew.isRecycled()) {
                        // History is updated on the worker thread before the new bitmap is posted
                        // to the main thread.
                        activity.getHistory().addAction(action);

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmapNew);
                                paintView.setVisibility(paintViewOldVsibility);
                                activity.hideWater();
                                onApplayFinished();
                                close();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                                onApplayFinished();
                            }
                        });
                    }
                } catch (Throwable e) {
                    isClickable = true;
                    activity.hideWater();
                    onApplayFinished();
                    e.printStackTrace();
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();
                }
            }
        };

        new Thread(applayTask).start();
    }

    /**
     * Subclass hook that runs on the worker thread after the mask is attached; throwing here takes
     * the dialog-and-close path.
     */
    protected void onAdjustMaskSetted(AdjustAction action) {

    }

    /**
     * Runs on the worker thread. A null return makes setMask throw inside the inner try, which
     * leads to the dialog-and-close path.
     */
    protected abstract AdjustAction applyFilterChild() throws IOException;

    public void setTitle(int title) {
        toolNameView.setText(title);
    }

    /**
     * setActivity must come first because setBitmap and onLayout read the activity. Focus is
     * requested so that dispatchKeyEvent receives the back key. The purchase flags must be set
     * before this call, because only here do they create banners in size_center.
     */
    public void show(EditActivity activity) {

        setActivity(activity);
        Bitmap bitmap = activity.getBitmap();
        setBitmap(bitmap);

        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // With no bitmap yet, the waiter stays up until onBitmapLoadedComplete loads the image and
        // hides it.
        if (bitmap == null) activity.showWater();

        initMaskFilter();

        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack());

        if (isPurchaseBySubscription) {
            subscriptionBanner = new SubscriptionBanner();
            subscriptionBanner.show((FrameLayout) findViewById(R.id.size_center));
        }

        if (isPurchaseByPro) {
            proBanner = new ShopNotifyControllerOnlyProNoHistory();
            proBanner.show((FrameLayout) findViewById(R.id.size_center));
        }

        try {
            setInitialGLScale(activity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds a new PaintViewController on each call. Pressing its original view shows the
     * unfiltered image, and up, cancel or outside restores it. Errors are only printed, so
     * paintViewController may keep its earlier value, and other code checks it for null.
     */
    public void initMaskFilter() {
        try {
            paintViewController = new PaintViewController(getContext(), this, isPaintTutorialAnimationNeed());
            paintViewController.setShouldShowPurchaseBanner(isShouldShowPurchaseBannerFromPaintMode);
            paintViewController.initMaskFilter();

            originalView = paintViewController.getOriginalView();

            originalView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == (MotionEvent.ACTION_DOWN)) {
                        showOriginalImage();
                    }
                    if (event.getAction() == (MotionEvent.ACTION_UP)
                            || event.getAction() == (MotionEvent.ACTION_CANCEL)
                            || event.getAction() == (MotionEvent.ACTION_OUTSIDE)) {

                        hideOriginalImage();
                    }

                    return true;
                }

            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only in initMaskFilter, so changing it after show does not affect the current
     * controller.
     */
    private boolean isShouldShowPurchaseBannerFromPaintMode = true;

    public void setShouldShowPurchaseBannerFromPaintMode(boolean isShouldShowPurchaseBannerFromPaintMode) {
        this.isShouldShowPurchaseBannerFromPaintMode = isShouldShowPurchaseBannerFromPaintMode;
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Passes the scroller's value to the subclass as a float, then requests a frame so the new
     * strength is drawn.
     */
    public void updatePercentage() {
        updatePercentage((float) (percentScroller.getPercent() * 1.0));
        gpuImage.requestRender();
    }

    /**
     * Loads the image into the renderer and the overlay and runs the subclass hook. It then sizes
     * the controller from the renderer's source bitmap and reapplies the current percentage, whose
     * errors are only printed.
     */
    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
        paintView.setImageBitmap(bitmap);
        onImageSetted();
        matrixController.setBitmapSize(gpuImage.getBitmapSrc());
        matrixController.setViewSize(glSurfaceView);
        try {
            updatePercentage();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void onImageSetted() {
    }

    /**
     * Shared teardown for both cancel and successful apply. The view is removed only when its
     * parent is a ViewGroup, and the GPU image is deleted and the views hidden first. The
     * activity's back and share controls come back, while the header logo is hidden.
     */
    protected void onCancel() {
        setCloseGlScale();
        if (paintViewController != null)
            paintViewController.clearMaskFilter();
        isClickable = false;
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((GPUImage)gpuImage).deleteImage();
            glSurfaceView.setVisibility(GONE);
            sizeCenterView.setVisibility(GONE);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        try {
            activity.getHeaderLayout().findViewById(R.id.logo).setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (paintViewController != null)
            paintViewController.removeShopController();

        if (subscriptionBanner != null)
            subscriptionBanner.hide();

        if (proBanner != null)
            proBanner.hide();
    }

    @Override
    public void onClick(View v) {
        // Ignored while an apply or close is under way.
        if (!isClickable) return;

        if (applayView == v) {
            onApplay();
        }
        if (cancelView == v) {
            closeSmooth();
        }
    }

    /**
     * Checks the subscription gate, then the pro gate, then the paint-mode shop gate; any one that
     * returns false stops the apply. The Galaxy path applies directly, otherwise CachedGlApply
     * decides.
     */
    protected void onApplay() {
        if (isPurchaseBySubscription && subscriptionBanner != null)
            if (!subscriptionBanner.checkForApply(applayView))
                return;

        if (isPurchaseByPro && proBanner != null)
            if (!proBanner.checkForApply(applayView))
                return;

        if (paintViewController != null)
            if (!paintViewController.chechShopController(applayView))
                return;

        if (GPUImage.needsGalaxyYHack()) {
            applayGalexy();
        } else if (cachedGlApply != null) {
            cachedGlApply.onApplay();
        }
    }

    /**
     * Posted to the main thread because applayStandart's failure branch calls this from the worker
     * thread.
     */
    protected void onApplayFinished() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cachedGlApply.onApplyFinished();
            }
        });
    }

    /**
     * Consumes every touch that reaches the overlay so it does not fall through to views beneath.
     */
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Back on key down closes the screen. Every other key returns false without calling super, so
     * child views don't get keys through this method.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                closeSmooth();
                return true;
            }
        }
        return false;
    }

    public void onPercentChanged(double percent) {
        updatePercentage();
    }

    protected void updatePercentage(float percents) {

    }

    /**
     * Both scroller touch callbacks just use the interface defaults; subclasses can override them.
     */
    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    private void closeSmooth() {
        closeSmooth(null);
    }

    protected void close() {
        onCancel();
    }

    /**
     * Runs at most once per instance, because isCloseInProcess is never reset. A throwaway
     * CachedGlApply with no waiter runs the close, its own finish step and then onExit, if one is
     * given.
     */
    protected void closeSmooth(final Runnable onExit) {
        if(isCloseInProcess) return;
        isCloseInProcess = true;
        isClickable = false;
        CachedGlApply glApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {
            @Override
            protected void showWaiter() {
            }

            @Override
            protected void applyWithoutCache() {
                BasePercentViewFragment.this.close();
                onApplyFinished();
                if (onExit != null) onExit.run();
            }
        };
        glApply.onApplay();

    }

    /**
     * Restores the visibility saved by showOriginalImage. On the main thread it forces the saved
     * filter back and reapplies the percentage, which also requests a frame.
     */
    private void hideOriginalImage() {
        if (paintView != null)
            paintView.setVisibility(oldVisibility);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                gpuImage.setFilterForce(BasePercentViewFragment.this.oldFilter);
                updatePercentage();
            }
        });
    }

    /**
     * Defaults to VISIBLE, so hiding the original before it was ever shown leaves the paint view
     * visible.
     */
    private int oldVisibility = View.VISIBLE;

    /**
     * Shows the unfiltered image by forcing a plain GPUImageFilter, after saving the current
     * filter and the paint view's visibility.
     */
    private void showOriginalImage() {
        oldFilter = gpuImage.getFilter();
        gpuImage.setFilterForce(new GPUImageFilter());
        gpuImage.requestRender();
        if (paintView != null) {
            oldVisibility = paintView.getVisibility();
            paintView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the bitmap-to-screen transform, then inverts it to map a tap back to bitmap pixels.
     * The chain is: bitmap fitted center-inside the surface, surface to the controller's external
     * rect, the controller matrix, then back to surface coordinates. The y flips around the
     * controller matrix match the renderer's cube space, whose y axis runs opposite to view y.
     */
    protected PointF convertPointFromGlViewToBitmap(float x, float y) {
        Matrix viewToExternalMatrix = new Matrix();

        RectF view = new RectF(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight());

        viewToExternalMatrix.setRectToRect(view, matrixController.getExternalRect(), Matrix.ScaleToFit.FILL);
        Matrix externalToViewMatrix = new Matrix();
        externalToViewMatrix.setRectToRect(matrixController.getExternalRect(), view, Matrix.ScaleToFit.FILL);

        Matrix bitmapToViewMatrix = Utils.getMatrixRectToRectCenterInside(new RectF(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight()), new RectF(0, 0, gpuImage.getBitmapSrc().getWidth(), gpuImage.getBitmapSrc().getHeight()));

        Matrix bitmapToInternalMatrix = new Matrix(bitmapToViewMatrix);
        bitmapToInternalMatrix.postConcat(viewToExternalMatrix);
        bitmapToInternalMatrix.postScale(1, -1);
        bitmapToInternalMatrix.postConcat(matrixController.getMatrix());
        bitmapToInternalMatrix.postScale(1, -1);
        bitmapToInternalMatrix.postConcat(externalToViewMatrix);

        Matrix internalToBitmapMatrix = new Matrix(bitmapToInternalMatrix);

        Matrix invert = new Matrix();
        internalToBitmapMatrix.invert(invert);


        float[] point = new float[2];
        invert.mapPoints(point, new float[]{x, y});
        Log.e("point", "point tap = (" + point[0] + " ; " + point[1] + ")");
        return new PointF(point[0], point[1]);
    }

    /**
     * Divides the bitmap coordinates by the bitmap size; a tap at (250, 100) on a 1000×400 bitmap
     * gives (0.25, 0.25). Taps outside the image give values below 0 or above 1, and a missing or
     * recycled bitmap gives (0, 0).
     */
    protected PointF convertPointFromGlViewTo01(float x, float y) {
        if (gpuImage == null) return new PointF(0, 0);
        PointF point = convertPointFromGlViewToBitmap(x, y);
        Bitmap bitmapSrc = gpuImage.getBitmapSrc();

        if (bitmapSrc == null || bitmapSrc.isRecycled())
            return new PointF(0, 0);

        return new PointF(point.x / bitmapSrc.getWidth(), point.y / bitmapSrc.getHeight());
    }

    /**
     * On a size change it reloads the activity bitmap so the controller and the render match the
     * new bounds. It relies on the activity being set before the first layout, which show ensures
     * by calling setActivity before addView.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setBitmap(activity.getBitmap());

            matrixController.setBitmapSize(gpuImage.getBitmapSrc());
            matrixController.setViewSize(glSurfaceView);
        }
    }

    private boolean isPurchaseByPro = false;
    private ShopNotifyControllerOnlyProNoHistory proBanner;

    /**
     * Turning pro on switches off both the subscription banner and the paint-mode banner; turning
     * it off leaves them unchanged.
     */
    public void setPurchaseByPro(boolean isPurchaseByPro) {
        if(isPurchaseByPro) {
            isShouldShowPurchaseBannerFromPaintMode = false;
            isPurchaseBySubscription = false;
        }
        this.isPurchaseByPro = isPurchaseByPro;
    }

    /**
     * The paint-mode banner is always set to the opposite of this flag.
     */
    protected void setPurchaseBySubscription(boolean isPurchaseBySubscription) {
        isShouldShowPurchaseBannerFromPaintMode = !isPurchaseBySubscription;
        this.isPurchaseBySubscription = isPurchaseBySubscription;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    /**
     * Subclass hook for paint-view texture changes; empty here.
     */
    public void onPaintViewTexureChanged(GPUImageAlphaBlendFilter2 filter) {

    }

    /**
     * Return true to consume a GL touch and skip pan and zoom for that event.
     */
    public boolean onTouchGl(View v, MotionEvent event) {
        return false;
    }

    public SurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    public View getApplayView() {
        return applayView;
    }
}
