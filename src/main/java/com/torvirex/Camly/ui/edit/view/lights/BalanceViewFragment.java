/*
 * Implements a tone-curve colour balance tool. A CurveEditorView edits one of four curves
 * (composite, red, green or blue), selected by tapping the channel icons. Each edit rebuilds a
 * GPUImageToneCurveFilter and renders a preview on a GLSurfaceView. show attaches the view to the
 * activity and adds grid and hold-to-compare buttons to its header. Applying passes the pro check,
 * then takes either the Galaxy Y path or CachedGlApply, whose fallback is applayStandart. That
 * method builds an AdjustColorBalanceAction on a worker thread, records it in history and hands
 * the new bitmap to the activity. isClickable blocks taps while work is pending, and isCanceled
 * stops the background retry loop once the tool has closed.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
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
import android.widget.LinearLayout;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.view.curves.view.CurveEditorView;
import com.torvirex.Camly.ui.edit.view.curves.view.CurveModel;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Acts as its own click, bitmap-load, percent-scroller and curve-change listener, so every
 * callback reads and writes the same curve models and filter.
 */
public class BalanceViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener, CurveEditorView.OnCurveChangeListener {
    /**
     * Channel selector icons; onClick shows the active one with its select drawable, and
     * clearColors resets all four to their free drawables.
     */
    private ImageView rgbView;
    private ImageView redView;
    private ImageView greenView;
    private ImageView blueView;

    /**
     * Inflated into the activity header rather than into this layout, so onCancel removes them
     * from there explicitly.
     */
    private ImageView gridView;
    private ImageView originalView;

    private EditActivity activity;
    private View toolbarView;
    private LinearLayout subPanelView;
    private View cancelView;
    private View applayView;
    private View sizeCenterView;

    /**
     * False while an apply, close or reload is in progress; onClick and the compare button ignore
     * input while it is false.
     */
    private boolean isClickable = true;
    protected GPUImage gpuImage;
    private CachedGlApply cachedGlApply;
    private GLSurfaceView glSurfaceView;
    private ShopNotifyControllerOnlyPro shopController;
    private CurveEditorView curveEditor;

    /**
     * Created lazily by onCurveChanged or updatePercentage and reused for every preview render.
     */
    private GPUImageToneCurveFilter filter;

    /**
     * One curve per channel; state decides which of these four the editor's model is written into.
     */
    private CurveModel percentageRgb = new CurveModel();
    private CurveModel percentageRed = new CurveModel();
    private CurveModel percentageGreen = new CurveModel();
    private CurveModel percentageBlue = new CurveModel();

    private State state = State.rgb;
    private enum State {
        rgb, red, green, blue
    }
    /**
     * Set by onCancel and polled by the background retry loop in applayStandart, so a closed tool
     * does not install a late result.
     */
    private boolean isCanceled = false;
    /**
     * Makes closeSmooth act on its first call only.
     */
    private boolean isCloseInProcess = false;

    /**
     * Every constructor ends in init, so the layout and GL objects exist before show is called.
     */
    public BalanceViewFragment(Context context) {
        super(context);

        init();
    }

    public BalanceViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BalanceViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Covers the preview with a black overlay and resizes the GL surface to the bitmap's pixel
     * size with zero margins. After 500 ms it reloads the image at that size. After 1000 ms it
     * runs applayStandart, restores the saved width and height, and removes the overlay.
     */
    public void applayGalexy() {
        View overlay = new View(getContext());
        overlay.setBackgroundColor(Color.BLACK);

        // Kept final because the delayed runnable removes the overlay from it.
        final FrameLayout sizeCenter = (FrameLayout) findViewById(R.id.size_center);
        sizeCenter.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        Bitmap bitmap = activity.getBitmap();

        // resize the GL view to the bitmap size, restored after applying
        FrameLayout.LayoutParams glLayoutParams = ((FrameLayout.LayoutParams) glSurfaceView.getLayoutParams());
        // The current size is captured here because the second runnable puts it back once the
        // apply has started.
        final int width = glLayoutParams.width;
        final int height = glLayoutParams.height;
        glLayoutParams.width = bitmap.getWidth();
        glLayoutParams.height = bitmap.getHeight();
        glLayoutParams.topMargin = 0;
        glLayoutParams.bottomMargin = 0;
        glLayoutParams.rightMargin = 0;
        glLayoutParams.leftMargin = 0;
        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();
        // Blocks taps during both delays so a second apply or a close cannot interleave.
        isClickable = false;

        // The Handler binds to the calling thread's looper, which is the main thread when this is
        // reached from a tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gpuImage.setImage(activity.getBitmap());
            }
        }, 500);

        // Runs after the 500 ms reload, so applayStandart works from the image loaded at full
        // size.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applayStandart();
                ViewGroup.LayoutParams lp = glSurfaceView.getLayoutParams();
                lp.width = width;
                lp.height = height;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();
                sizeCenter.removeView(overlay);
            }
        }, 1000);
    }

    /**
     * Shows the waiter and runs the whole apply on a new thread; every outcome posts back to the
     * main thread to hide the waiter and close.
     */
    public void applayStandart() {
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves.Apply");
        activity.showWater();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    isClickable = false;
                    // Each model becomes a 0..255 point array; the action receives them in
                    // composite, red, green, blue order, whatever order they are computed in.
                    PointF[] rgb = getDotsPercentage(percentageRgb);
                    PointF[] b = getDotsPercentage(percentageBlue);
                    PointF[] g = getDotsPercentage(percentageGreen);
                    PointF[] r = getDotsPercentage(percentageRed);
                    AdjustColorBalanceAction ca = new AdjustColorBalanceAction(rgb, r, g, b, getContext());

                    // Runs on the worker thread against the source bitmap held by GPUImage.
                    final Bitmap bitmap = ca.apply(gpuImage.getBitmapSrc());

                    // A null or recycled result closes the tool without adding a history entry.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(ca);
                        // Views and the activity bitmap are touched only on the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();

                                close();
                                onApplayFinished();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideWater();

                                close();
                                onApplayFinished();
                            }
                        });
                    }

                } catch (OutOfMemoryError error) {
                    // Out of memory: frees the image-loader and SVG caches and recycles the
                    // activity bitmap. It then reloads the undo image at shrinking sizes until one
                    // fits.
                    isClickable = true;

                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    // The activity bitmap is recycled from here on, so every exit below either
                    // sets a new bitmap or calls updateHistory.
                    Utils.resycle(activity.getBitmap());
                    System.gc();

                    isClickable = false;
                    activity.showWater();
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();
                    Bitmap bitmap = null;
                    // Up to 24 attempts with size max = maxSize * 5 / i. If getImageMaxSize
                    // returned 2000, i = 6 gives 10000 / 6 = 1666 and i = 29 gives 344.
                    for (int i = 6; i < 30; i++) {
                        // Recycles whatever the previous failed attempt left in bitmap before
                        // trying a smaller size.
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            // This local shadows the field and is taken from the context, which is
                            // cast to EditActivity.
                            EditActivity activity = (EditActivity) getContext();
                            String url = activity.getUndoBitmapUrl();

                            int max = Utils.getImageMaxSize(getContext()) * 5 / i;
                            // EXACTLY scaling asks the loader for an image fitted to the max by
                            // max target.
                            bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(max, max), options);
                            // stop if the tool was closed while loading
                            if (isCanceled) {
                                Utils.resycle(bitmap);
                                new Handler(Looper.getMainLooper()).post(() -> activity.updateHistory());
                                return;
                            }
                            // The reloaded bitmap gets the GPUImage's current filter applied on
                            // this thread, so the result matches the preview.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                final Bitmap copy = gpuImage.getBitmapWithFilterApplied(bitmap);
                                // The source is recycled only when GPUImage returned a different
                                // object, so the result handed to the activity is never recycled.
                                if (copy != bitmap && bitmap != null) bitmap.recycle();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again because the tool can close between posting
                                        // and running this runnable.
                                        if (isCanceled) {
                                            activity.updateHistory();
                                        } else {
                                            // The earlier action could not produce a bitmap, so a
                                            // fresh one is built from the current curves for the
                                            // history entry.
                                            activity.getHistory().addAction(new AdjustColorBalanceAction(getDotsPercentage(percentageRgb), getDotsPercentage(percentageRed), getDotsPercentage(percentageGreen), getDotsPercentage(percentageBlue), getContext()));
                                            activity.setBitmap(copy);

                                            isClickable = true;

                                            activity.hideWater();
                                            onApplayFinished();

                                            close();
                                        }
                                    }
                                });
                                // The first size that works ends the thread.
                                return;
                            }
                        } catch (OutOfMemoryError error1) {
                            // An out-of-memory error during a retry only frees caches; the loop
                            // then continues with the next, smaller size.
                            error1.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (final Throwable throwable) {
                            // Any other error stops retrying; the main thread reloads the history
                            // image and closes.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;

                                    activity.updateHistory();
                                    activity.hideWater();
                                    onApplayFinished();

                                    close();
                                }
                            });
                            return;
                        }
                    }

                    // Every size failed. The recycled picture is reloaded and the tool closes on the
                    // main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.updateHistory();
                            activity.hideWater();

                            onApplayFinished();
                            close();
                        }
                    });
                } catch (Throwable throwable) {
                    // Any other failure of the first attempt closes the tool without a history
                    // entry, and the activity bitmap is left as it was.
                    throwable.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();

                            onApplayFinished();
                            close();
                        }
                    });
                }
            }
        };

        // onApplay returns immediately; completion arrives through the posted runnables.
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Lets the CachedGlApply created in init finish its apply cycle; the null check covers calls
     * before init has set it.
     */
    private void onApplayFinished() {
        if(cachedGlApply != null) {
            cachedGlApply.onApplyFinished();
        }
    }

    @Override
    public void onCurveChanged(CurveModel model) {
        if(filter == null) filter = new GPUImageToneCurveFilter();

        if(state == State.rgb) percentageRgb = model;
        if(state == State.red) percentageRed = model;
        if(state == State.green) percentageGreen = model;
        if(state == State.blue) percentageBlue = model;

        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
        filter.setRgbCompositeControlPoints(getDotsPercentage(percentageRgb));

        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    @Override
    public void onPercentChanged(double percent) {
        if(!isClickable) updatePercentage();
    }

    /**
     * Called before marking one icon as selected, so exactly one channel icon shows the select
     * drawable.
     */
    private void clearColors() {
        rgbView.setImageResource(R.drawable.edit_tool_lights_balance_rgb_free);
        redView.setImageResource(R.drawable.edit_tool_lights_balance_red_free);
        greenView.setImageResource(R.drawable.edit_tool_lights_balance_green_free);
        blueView.setImageResource(R.drawable.edit_tool_lights_balance_blue_free);
    }

    /**
     * Apply and cancel both end through onCancel, which detaches the view and restores the
     * activity header.
     */
    private void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    closeSmooth();
                    return true;
            }
        }
        return false;
    }


    // curve points in the 0..255 range as an array
    private PointF[] getDotsPercentage(CurveModel percentage) {
        List<PointF> curve = percentage.getCurveLinePoints255();
        PointF[] curvesPerc = curve.toArray(new PointF[curve.size()]);

        return curvesPerc;
    }

    private double getProgressByPercentage(float percentage) {
        return  (1.0 + (-1) * (percentage * 2.55f)) / 2.0;
    }

    /**
     * Runs from the constructors before show, so activity is still null here. Nothing in this
     * method may use it.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_lights_balance, this);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        subPanelView = (LinearLayout) findViewById(R.id.toolbar_subpanel);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        sizeCenterView = findViewById(R.id.size_center);
        rgbView = (ImageView) findViewById(R.id.balance_rgb);
        redView = (ImageView) findViewById(R.id.balance_red);
        greenView = (ImageView) findViewById(R.id.balance_green);
        blueView = (ImageView) findViewById(R.id.balance_blue);
        curveEditor = (CurveEditorView) findViewById(R.id.curve_editor);


        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheView = (ImageView) findViewById(R.id.cache_gl_view);
        // The override makes applayStandart the path taken when CachedGlApply applies without its
        // cache.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheView, true) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };

        // Each child of the sub panel gets this listener; onClick ignores views it does not match.
        for (int i = 0; i < subPanelView.getChildCount(); i++) {
            View subButton = subPanelView.getChildAt(i);
            subButton.setOnClickListener(this);
        }

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        rgbView.setOnClickListener(this);
        redView.setOnClickListener(this);
        greenView.setOnClickListener(this);
        blueView.setOnClickListener(this);

        curveEditor.setOnCurveChangeListener(this);

        subPanelView.setOnTouchListener(new SimpleOnTouchListener(true));

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
    }

    /**
     * Blocks taps and builds a second CachedGlApply without a waiter. Its fallback closes the tool
     * and finishes that helper's own cycle. Later calls do nothing once a close has started.
     */
    private void closeSmooth() {
        if (!isCloseInProcess) {
            isCloseInProcess = true;
            isClickable = false;

            CachedGlApply closeApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view),
                    false) {
                @Override
                protected void showWaiter() {
                    // no waiter while closing
                }

                @Override
                protected void applyWithoutCache() {
                    close();
                    onApplyFinished();
                }
            };
            closeApply.onApplay();
        }
    }

    /**
     * Nothing happens unless the shop controller allows the apply; Galaxy Y devices take the
     * resize-and-delay path.
     */
    private void onApplay() {
        if (shopController.checkForApply()) {
            if (GPUImage.needsGalaxyYHack()) {
                applayGalexy();
            } else {
                if(cachedGlApply != null) cachedGlApply.onApplay();
            }
        }
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());

        activity.hideWater();
    }

    /**
     * Sets isCanceled first so a running retry loop sees it and reloads history instead of
     * installing its result.
     */
    private void onCancel() {
        isClickable = false;
        isCanceled = true;

        // When the view is already detached, only the activity-side cleanup below runs, so a
        // second call does no GL work.
        if (getParent() instanceof ViewGroup) {
            gpuImage.deleteImage();

            glSurfaceView.setVisibility(View.GONE);
            sizeCenterView.setVisibility(View.GONE);
            ((ViewGroup) getParent()).removeView(this);
        }

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.getHeaderLayout().removeView(originalView);
        activity.hideWater();

        if(shopController != null) shopController.hide();
    }

    @Override
    public void onClick(View v) {
        if (isClickable) {
            if (applayView == v) {
                onApplay();
            }
            if (cancelView == v) {
                closeSmooth();
            }

            if(rgbView == v) {
                clearColors();
                rgbView.setImageResource(R.drawable.edit_tool_lights_balance_rgb_select);
                state = State.rgb;

                curveEditor.setModel(percentageRgb);
                curveEditor.invalidate();
            }
            if(redView == v) {
                clearColors();
                redView.setImageResource(R.drawable.edit_tool_lights_balance_red_select);
                state = State.red;

                curveEditor.setModel(percentageRed);
                curveEditor.invalidate();
            }
            if(blueView == v) {
                clearColors();
                blueView.setImageResource(R.drawable.edit_tool_lights_balance_blue_select);
                state = State.blue;

                curveEditor.setModel(percentageBlue);
                curveEditor.invalidate();
            }
            if(greenView == v) {
                clearColors();
                greenView.setImageResource(R.drawable.edit_tool_lights_balance_green_select);
                state = State.green;

                curveEditor.setModel(percentageGreen);
                curveEditor.invalidate();
            }

            // gridView stays null until show, so before then no view matches it.
            if(gridView == v) {
                switchGreed();
            }
        }
    }

    /**
     * Toggles the editor's grid section count and then shows the icon the editor reports for the
     * new setting.
     */
    private void switchGreed() {
        curveEditor.switchSectionsCount();

        gridView.setImageResource(curveEditor.getIconResId());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            gpuImage.setImage(activity.getBitmap());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }


    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * Sets the activity before adding the view because onLayout reads it. Focus is requested so
     * dispatchKeyEvent receives the back key.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());

        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // No bitmap yet: the waiter stays until onBitmapLoadedComplete hides it.
        if (this.activity.getBitmap() == null) {
            this.activity.showWater();
        }
        initGridSwitcher(activity);

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves");

        shopController = new ShopNotifyControllerOnlyPro();
        shopController.show(activity.getMainLayout());
    }

    /**
     * Inflates the grid and compare buttons into the activity header and looks them up there by
     * id.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());
        originalView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_original);
        originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While blocked, touches are consumed but have no effect.
                if(!isClickable) return true;
                // Holding the button renders with a plain GPUImageFilter to show the unedited
                // image and hides the editor; releasing rebuilds the tone curve filter.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    gpuImage.setFilter(new GPUImageFilter());
                    gpuImage.requestRender();

                    curveEditor.setVisibility(View.GONE);
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    curveEditor.updateSectionsCount();

                    updatePercentage();
                }

                return true;
            }
        });
    }

    /**
     * Creates the filter if needed and writes the editor's current model into the active channel
     * before rendering.
     */
    private void updatePercentage() {
        if(filter == null) filter = new GPUImageToneCurveFilter();

        updatePercentage(curveEditor.getModel());

        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    /**
     * Only the red, green and blue slots and filter channels are written here; the composite curve
     * is neither stored nor pushed, so the filter keeps the composite points it last received.
     */
    protected void updatePercentage(CurveModel percentage) {
        if(state == State.red) percentageRed = percentage;
        if(state == State.green) percentageGreen = percentage;
        if(state == State.blue) percentageBlue = percentage;

        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
    }
}
