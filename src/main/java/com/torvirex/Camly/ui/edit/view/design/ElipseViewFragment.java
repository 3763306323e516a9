/*
 * Runs a full-screen image distortion editor: the edit activity's bitmap is drawn through GPUImage
 * on a GLSurfaceView, and touches on that surface go to whichever of three distortion controllers
 * is selected (line anaglyph by default, ellipse anaglyph, ellipse). The controllers are built
 * with this view, whose interface overrides (addFilter, removeLast, requestRender,
 * updateFilterGroup) maintain a shared filter list, backed by a redo list, that is rendered as a
 * filter group. Applying passes a shop check and CachedGlApply, renders a snapshot of the filters,
 * and on a worker thread turns the recognized filters into a FingerShiftAction applied to the
 * source bitmap, then posts the result back to the activity. show must run first, since it
 * supplies the activity and the shop controller that later steps use; closing removes the view and
 * undoes what show registered.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageElipsFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageFilterGroupLastDraw;
import com.torvirex.Camly.utils.view.GreedView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class ElipseViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, DiatortionView {

    /**
     * Grid overlay over the image; measureChildWithMargins gives it the same size as the GL
     * surface so its lines match the rendered picture.
     */
    private GreedView greedViewCenter;

    protected GPUImage gpuImage;
    protected GLSurfaceView glSurfaceView;
    /**
     * Gates input: cleared while an apply or a close is running, and checked by onClick, switchTo,
     * removeLast, updateFilterGroup and the surface touch listener.
     */
    protected boolean isClickable = true;
    protected EditActivity activity;

    private ShopNotifyControllerOnlyPro shopController;

    private View elipseAnaglifDistirtionView;
    private View elipseDistirtionView;
    private View lineAnaglifDistirtionView;
    private View cancelView;
    private View applayView;

    private View cancelLastDistortionView;
    private View rendoLastDistortionView;

    private ImageView gridView;

    /**
     * Filters are stored in pairs, a plain GPUImageFilter followed by the real filter, because
     * addFilter always appends both and removeLast always removes two; filtersRendo holds single
     * filters taken from this list for redo.
     */
    private List<GPUImageFilter> filters = Collections.synchronizedList(new ArrayList<GPUImageFilter>());
    private List<GPUImageFilter> filtersRendo = Collections.synchronizedList(new ArrayList<GPUImageFilter>());

    public ElipseViewFragment(Context context) {
        super(context);
        init();
    }

    public ElipseViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElipseViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Closes through a CachedGlApply built with false as its last argument and an empty
     * showWaiter, so no waiter appears; the close itself runs from applyWithoutCache.
     */
    private void closeSmooth() {


        // Nothing shown ever resets this flag, so once a close has started, later back presses and
        // cancel clicks do nothing.
        if (isCloseInProcess)
            return;

        isCloseInProcess = true;
        isClickable = false;
        CachedGlApply closeApply = new CachedGlApply(
            gpuImage,
            glSurfaceView,
            (ImageView) findViewById(R.id.cache_gl_view),
            false
        ) {
            @Override
            protected void applyWithoutCache() {
                close();
                // Inside the anonymous class this call resolves to CachedGlApply's own
                // onApplyFinished, not to this view's onApplayFinished.
                onApplyFinished();
            }

            @Override
            protected void showWaiter() {
            }
        };

        closeApply.onApplay();
    }

    /**
     * Apply helper created in init with true as its last argument; its applyWithoutCache runs
     * onApplayOld, and onApplayFinished reports completion back to it.
     */
    private CachedGlApply cachedGlApply;


    /**
     * Builds an undo-history action from whatever filter GPUImage currently holds: when it is a
     * filter group, every member of one of the six known distortion types adds an item with that
     * filter's positions and a fixed name string; other members, such as the plain pairing
     * filters, add nothing. When the filter is not a group, the action gets an empty list.
     */
    public static FingerShiftAction getFingerShiftAction(GPUImage gpuImage, Context context) {

        List<FingerShiftAction.FilterItem> filterItems = new ArrayList<FingerShiftAction.FilterItem>();

        // The item list is handed to the action before it is filled; the loop below adds to that
        // same list instance.
        FingerShiftAction fingerShiftAction = new FingerShiftAction(filterItems, context);

        if (gpuImage.getFilter() instanceof GPUImageFilterGroup) {

            GPUImageFilterGroup gpuImageFilterGroup = (GPUImageFilterGroup) gpuImage.getFilter();

            for (GPUImageFilter gpuImageFilter : gpuImageFilterGroup.getFilters()) {


                // These checks are separate ifs, not else-ifs, so a filter matching more than one
                // type adds one item per matching type.
                if (gpuImageFilter instanceof GPUImageAnaglifElipsFilter) {
                    GPUImageAnaglifElipsFilter gpuImageAnaglifElipsFilter = (GPUImageAnaglifElipsFilter) gpuImageFilter;
                    float[] positions = gpuImageAnaglifElipsFilter.getPosition();

                    FingerShiftAction.FilterItem filterItem = new FingerShiftAction.FilterItem();
                    filterItem.setPoints(positions);
                    filterItem.setFilterName("FILTER_ANAGLIF_ELLIPSE");
                    filterItems.add(filterItem);
                }


                if (gpuImageFilter instanceof GPUImageAnaglifDistortionBotomFilter) {
                    GPUImageAnaglifDistortionBotomFilter gpuImageAnaglifDistortionBotomFilter = (GPUImageAnaglifDistortionBotomFilter) gpuImageFilter;
                    float[] positions = gpuImageAnaglifDistortionBotomFilter.getPosition();

                    FingerShiftAction.FilterItem filterItem = new FingerShiftAction.FilterItem();
                    filterItem.setPoints(positions);
                    filterItem.setFilterName("FILTER_ANAGLIF_LINE_BOTTOM");
                    filterItems.add(filterItem);
                }

                if (gpuImageFilter instanceof GPUImageAnaglifDistortionLeftFilter) {
                    GPUImageAnaglifDistortionLeftFilter gpuImageAnaglifDistortionLeftFilter = (GPUImageAnaglifDistortionLeftFilter) gpuImageFilter;
                    float[] positions = gpuImageAnaglifDistortionLeftFilter.getPosition();

                    FingerShiftAction.FilterItem filterItem = new FingerShiftAction.FilterItem();
                    filterItem.setPoints(positions);
                    filterItem.setFilterName("FILTER_ANAGLIF_LINE_LEFT");
                    filterItems.add(filterItem);
                }

                if (gpuImageFilter instanceof GPUImageAnaglifDistortionTopFilter) {
                    GPUImageAnaglifDistortionTopFilter gpuImageAnaglifDistortionTopFilter = (GPUImageAnaglifDistortionTopFilter) gpuImageFilter;
                    float[] positions = gpuImageAnaglifDistortionTopFilter.getPosition();

                    FingerShiftAction.FilterItem filterItem = new FingerShiftAction.FilterItem();
                    filterItem.setPoints(positions);
                    filterItem.setFilterName("FILTER_ANAGLIF_LINE_TOP");
                    filterItems.add(filterItem);
                }

                if (gpuImageFilter instanceof GPUImageAnaglifDistortionRightlFilter) {
                    GPUImageAnaglifDistortionRightlFilter gpuImageAnaglifDistortionRightlFilter = (GPUImageAnaglifDistortionRightlFilter) gpuImageFilter;
                    float[] positions = gpuImageAnaglifDistortionRightlFilter.getPosition();

                    FingerShiftAction.FilterItem filterItem = new FingerShiftAction.FilterItem();
                    filterItem.setPoints(positions);
                    filterItem.setFilterName("FILTER_ANAGLIF_LINE_RIGHT");
                    filterItems.add(filterItem);
                }


                if (gpuImageFilter instanceof GPUImageElipsFilter) {
                    GPUImageElipsFilter gpuImageElipsFilter = (GPUImageElipsFilter) gpuImageFilter;
                    float[] positions = gpuImageElipsFilter.getPosition();

                    FingerShiftAction.FilterItem filterItem = new FingerShiftAction.FilterItem();
                    filterItem.setPoints(positions);
                    filterItem.setFilterName("FILTER_FINGER");
                    filterItems.add(filterItem);
                }

            }
        }

        return fingerShiftAction;
    }

    /**
     * When the activity resumes, the filter group is rebuilt at once and again through a Handler
     * on the calling thread's looper about 1 ms later; both calls are skipped if the GL view or
     * GPUImage is missing.
     */
    private EditActivity.OnActivityResumeListener onRessumeListener = new EditActivity.OnActivityResumeListener() {
        @Override
        public void onResume() {
            if (glSurfaceView != null && gpuImage != null) {
                updateFilterGroup();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFilterGroup();
                    }
                }, 1);
            }
        }
    };

    private DistortionControllerElipse distortionControllerElipse;
    private DistortionControllerElipseAnaglif distortionControllerElipseAnaglif;
    private DistortionControllerLineAnaglif distortionControllerLineAnaglif;
    private DistortionController distortionController;

    /**
     * Puts the grid switcher button into the activity's header; onCancel removes it from there
     * again.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * Runs from every constructor: inflates the layout, wires the buttons to onClick, and sets the
     * line anaglyph mode as both the selected button and the current controller, so show's
     * switchTo starts in that mode.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_anaglif_distortion, this);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);

        lineAnaglifDistirtionView = findViewById(R.id.lineAnaglifDistortion);
        elipseAnaglifDistirtionView = findViewById(R.id.elipseAnaglifDistortion);
        elipseDistirtionView = findViewById(R.id.elipseDistortion);

        elipseDistirtionView = findViewById(R.id.elipseDistortion);

        cancelLastDistortionView = findViewById(R.id.clearDistortion);
        rendoLastDistortionView = findViewById(R.id.redoDistortion);

        greedViewCenter = (GreedView) findViewById(R.id.greedViewCenter);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        // CENTER_INSIDE keeps the whole picture visible; measureChildWithMargins then shrinks the
        // surface to the picture's aspect ratio.
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        final ImageView cacheImageView = (ImageView) findViewById(R.id.cache_gl_view);

        cachedGlApply = new CachedGlApply(
            gpuImage,
            glSurfaceView,
            cacheImageView,
            true
        ) {
            @Override
            protected void applyWithoutCache() {
                onApplayOld();
            }
        };

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        lineAnaglifDistirtionView.setOnClickListener(this);
        elipseAnaglifDistirtionView.setOnClickListener(this);
        elipseDistirtionView.setOnClickListener(this);

        cancelLastDistortionView.setOnClickListener(this);
        rendoLastDistortionView.setOnClickListener(this);

        lineAnaglifDistirtionView.setSelected(true);
        findViewById(R.id.toolbar).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        distortionControllerElipse = new DistortionControllerElipse(this);
        distortionControllerElipseAnaglif = new DistortionControllerElipseAnaglif(this);
        distortionControllerLineAnaglif = new DistortionControllerLineAnaglif(this);
        distortionController = distortionControllerLineAnaglif;

        // The help view stays only when the shift-channel animation setting is on.
        if (!InitDI.Companion.injectSettingsApp().getShiftChannelAnimation()) {
            findViewById(R.id.help_view).setVisibility(View.GONE);
        }
    }


    /**
     * After normal measuring, resizes the GL surface and the grid to the largest box with the
     * bitmap's aspect ratio that fits the surface. Example: a 1080x1920 surface and a 2000x1000
     * bitmap give maxHeight 1080/2000*1000 = 540 and maxWidth 1920/1000*2000 = 3840, clamped to
     * 1080, so both views measure 1080x540.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        // Nothing is changed until GPUImage holds a source bitmap, which also keeps the divisions
        // below from running against a missing bitmap.
        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {

            Bitmap bitmap = gpuImage.getBitmapSrc();

            int glWidth = glSurfaceView.getMeasuredWidth();
            int glHeight = glSurfaceView.getMeasuredHeight();

            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();

            int maxWidth, maxHeight;

            maxHeight = (int) (1.0 * glWidth / bmWidth * bmHeight);
            maxWidth = (int) (1.0 * glHeight / bmHeight * bmWidth);

            if (maxHeight > glHeight) {
                maxHeight = glHeight;
            }

            if (maxWidth > glWidth) {
                maxWidth = glWidth;
            }


            int heightCalulated = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);


            int widthCalculated = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);

            // The grid gets the same exact specs so it covers only the image area.
            glSurfaceView.measure(
                    widthCalculated,
                    heightCalulated
            );

            greedViewCenter.measure(
                widthCalculated,
                heightCalulated
            );

        }
    }

    /**
     * Set by onCancel; the out-of-memory fallback in onApplayOld checks it so a result arriving
     * after the view was closed is dropped instead of replacing the activity's bitmap.
     */
    private boolean isCanceled = false;

    /**
     * Analytics screen name; onApplayOld appends ".Apply" to it for the apply event.
     */
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Shift";
    }

    /**
     * Apply entry point from the apply button: stops when the shop controller rejects the apply,
     * otherwise CachedGlApply runs and ends up in onApplayOld. shopController is created in show,
     * so show must have run first.
     */
    protected void onApplay() {
        if (!shopController.checkForApply(applayView))
        {
            return;
        }


        if (cachedGlApply != null)
            cachedGlApply.onApplay();
    }

    /**
     * Does the real apply. It sets the GPUImage filter to a group over a copy of the current
     * filters, so later list changes do not alter what is applied, then waits 500 ms on the main
     * looper before starting a worker thread. The worker builds the action, applies it to the
     * source bitmap and posts the result to the main thread, with fallbacks for a null result,
     * out-of-memory and other errors.
     */
    protected void onApplayOld() {
        if (!isClickable) {
            return;
        }

        // Cleared before the worker starts, so repeated taps and touches are ignored while it
        // runs; every failure path below sets it back to true.
        isClickable = false;
        GoogleAnalyticsUtils.getInstance(activity).trackScreen(getScreenTitleForTrack() + ".Apply");


        activity.showWater();


        List<GPUImageFilter> newList = new ArrayList<GPUImageFilter>();
        newList.addAll(filters);
        gpuImage.setFilter(new GPUImageFilterGroup(newList));
        gpuImage.requestRender();

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread, as does the history update below; only view and
                    // activity bitmap changes are posted to the main looper.
                    activity.clearFingerMaskCache();

                    FingerShiftAction fingerShiftAction = getFingerShiftAction(gpuImage, getContext());

                    final Bitmap bitmap = fingerShiftAction.apply(gpuImage.getBitmapSrc());

                    if (bitmap != null && !bitmap.isRecycled()) {
                        // The action goes into history only on this path, with a usable bitmap;
                        // the out-of-memory fallback below records no action.
                        activity.getHistory().addAction(fingerShiftAction);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                                onApplayFinished();
                            }
                        });

                        return;
                    }
                    // Reached when the action gives back no usable bitmap: input is re-enabled and
                    // the editor stays open.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.hideWater();
                            onApplayFinished();
                        }
                    });
                } catch (OutOfMemoryError ex) {

                    // Out of memory: drop image caches, then fall back to rendering from the undo
                    // image. The current bitmap is released once a retry succeeds.
                    isClickable = true;

                    final ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    System.gc();


                    isClickable = false;
                    final DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();
                    Bitmap bitmap=null;
                    // reload the undo image at smaller and smaller sizes until the filter fits in memory
                    for (int i = 6; i < 30; i++) {
                        Utils.resycle(bitmap);
                        imageLoader.clearMemoryCache();
                        System.gc();

                        try {
                            // The activity is looked up again from the view's context when the
                            // field is null, since the lines below depend on it.
                            if (activity == null) {
                                Context context = Utils.getEditActivity(getContext());
                                if (context instanceof EditActivity)
                                    activity = (EditActivity) context;
                            }

                            String url = activity.getUndoBitmapUrl();

                            int width = Utils.getImageMaxSize(getContext());
                            int normWidth = (width * 5) / i;

                            bitmap = imageLoader.loadImageSync(url, new ImageSize(normWidth, normWidth), options);


                            if (isCanceled) {

                                Utils.resycle(bitmap);

                                return;
                            }

                            if (bitmap == null || bitmap.isRecycled())
                                continue;

                            // Renders with the snapshot filter group set at the start of
                            // onApplayOld; the loaded source is recycled only when a separate,
                            // usable copy came back.
                            final Bitmap copy = gpuImage.getBitmapWithFilterApplied(bitmap);

                            if (copy != null && !copy.isRecycled() && copy != bitmap) {
                                bitmap.recycle();
                            }


                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    // Checked again on the main thread, since onCancel may have
                                    // run between the post and its execution.
                                    if (isCanceled)
                                    {
                                        return;
                                    }

                                    Bitmap previous = activity.getBitmap();
                                    activity.setBitmap(copy);
                                    // The old activity bitmap is recycled only when it differs
                                    // from the new one, so the bitmap now on screen is never
                                    // freed.
                                    if (previous != copy) Utils.resycle(previous);
                                    isClickable = true;
                                    activity.hideWater();


                                    onApplayFinished();

                                    close();
                                }
                            });

                            return;

                        } catch (OutOfMemoryError outOfMemoryError) {
                            outOfMemoryError.printStackTrace();
                            imageLoader.clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.hideWater();
                                    close();
                                    onApplayFinished();
                                }
                            });
                            return;
                        }
                    }
                    // All sizes failed: input is re-enabled and the waiter hidden, but the editor
                    // stays open.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.hideWater();

                            onApplayFinished();
                        }
                    });
                } catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            isClickable = true;
                            e.printStackTrace();
                            activity.hideWater();
                            close();
                            onApplayFinished();
                        }
                    });
                }

            }
        };

        // The thread starts only after 500 ms on the main looper, giving the render requested
        // above time to be scheduled before the worker calls into GPUImage.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(runnable).start();
            }
        }, 500);

    }

    /**
     * Tells CachedGlApply the apply is over; does nothing if no helper exists.
     */
    private void onApplayFinished() {

        if (cachedGlApply == null)
            return;

        cachedGlApply.onApplyFinished();
    }


    /**
     * Loader callback: shows the activity's current bitmap in GPUImage and hides the waiter.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Tears down what show set up: detaches this view, restores the back and share buttons,
     * removes the grid switcher, stops all three controller animations, hides the shop notice and
     * unregisters the resume listener. isCanceled is set first so a running fallback apply drops
     * its result.
     */
    protected void onCancel() {
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);

        activity.hideWater();

        distortionControllerElipseAnaglif.canceAnimation();
        distortionControllerElipse.canceAnimation();
        distortionControllerLineAnaglif.canceAnimation();

        if (shopController != null) {
            shopController.hide();
        }

        activity.removeOnActivityRssumeListener(onRessumeListener);
    }


    /**
     * Every click stops all three controller animations, even when input is disabled; the actions
     * below run only while isClickable is true.
     */
    @Override
    public void onClick(View view) {

        distortionControllerLineAnaglif.canceAnimation();
        distortionControllerElipseAnaglif.canceAnimation();
        distortionControllerElipse.canceAnimation();

        if (!isClickable)
            return;

        if (applayView == view) {
            onApplay();
        }

        if (cancelView == view) {
            closeSmooth();
        }

        if (gridView == view) {
            switchGreed();
        }

        if (cancelLastDistortionView == view) {
            undoFilter();
        }

        if (rendoLastDistortionView == view) {
            redoFilter();
        }

        // Each mode button makes its controller current, starts that controller's animation and
        // leaves only its own button selected.
        if (lineAnaglifDistirtionView == view) {

            switchTo(distortionControllerLineAnaglif);
            distortionControllerLineAnaglif.animate();

            lineAnaglifDistirtionView.setSelected(true);
            elipseAnaglifDistirtionView.setSelected(false);
            elipseDistirtionView.setSelected(false);
        }

        if (elipseAnaglifDistirtionView == view) {
            switchTo(distortionControllerElipseAnaglif);
            distortionControllerElipseAnaglif.animate();

            lineAnaglifDistirtionView.setSelected(false);
            elipseAnaglifDistirtionView.setSelected(true);
            elipseDistirtionView.setSelected(false);
        }

        if (elipseDistirtionView == view) {
            switchTo(distortionControllerElipse);
            distortionControllerElipse.animate();


            lineAnaglifDistirtionView.setSelected(false);
            elipseAnaglifDistirtionView.setSelected(false);
            elipseDistirtionView.setSelected(true);
        }
    }

    /**
     * On a size change, reloads the activity's bitmap when it is usable and wraps the live filter
     * list, not a copy, in a GPUImageFilterGroupLastDraw, so later list changes show up when that
     * group renders.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            Bitmap bitmap = activity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                setBitmap(bitmap);
            }

            gpuImage.setFilter(new GPUImageFilterGroupLastDraw(filters));
        }


    }

    /**
     * Consumes every touch that reaches this view so it cannot pass through to views under the
     * editor.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Called with each new filter: adds the plain pairing filter and then the given one, and
     * clears the redo list, since a new edit makes older redo steps invalid.
     */
    @Override
    public void addFilter(GPUImageFilter filter) {
        filters.add(new GPUImageFilter());
        filters.add(filter);
        filtersRendo.clear();
        notifyUndo();
    }

    /**
     * Removes the last pair, only when at least two entries exist, and refreshes the undo and redo
     * buttons; does nothing while input is disabled.
     */
    @Override
    public void removeLast() {
        if (!isClickable)
            return;

        if (filters != null && filters.size() >= 2) {
            filters.remove(filters.size() - 1);
            filters.remove(filters.size() - 1);
        }

        notifyUndo();
    }

    @Override
    public void requestRender() {

        gpuImage.requestRender();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    private boolean isCloseInProcess = false;

    /**
     * GPUImage takes the bitmap as its source; measureChildWithMargins uses that source to size
     * the surface.
     */
    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * Must run before applying or cancelling: it sets the activity used by most methods, adds this
     * view to the activity's center view and takes focus so dispatchKeyEvent sees the back key. It
     * also creates the shop controller and registers the resume listener that onCancel removes.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());

        activity.getCenterView().addView(this);

        activity.setBackAndShareVisibility(View.GONE);

        this.setFocusable(true);

        this.setFocusableInTouchMode(true);

        this.requestFocus();


        switchTo(distortionController);


        initGridSwitcher(activity);
        // With no bitmap yet the waiter stays up until onBitmapLoadedComplete hides it.
        if (activity.getBitmap() == null)
            activity.showWater();

        distortionControllerLineAnaglif.animate();

        GoogleAnalyticsUtils.getInstance(activity).trackScreen(getScreenTitleForTrack());

        shopController = new ShopNotifyControllerOnlyPro();
        shopController.show((FrameLayout) findViewById(R.id.size_center));

        activity.addOnActivityResumeListener(onRessumeListener);
    }

    /**
     * A back key press starts the smooth close and is consumed; every other key returns false
     * without calling super, so key events are not passed on to child views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeSmooth();
            return true;
        }
        return false;
    }

    protected void close() {
        onCancel();
    }

    /**
     * Makes the given controller current, runs its init and routes GL surface touches to it; the
     * listener captures that controller, so an earlier one stops getting touches. Touches are
     * refused while input is disabled, and the whole call is skipped then.
     */
    public void switchTo(final DistortionController controller) {

        if (!isClickable)
            return;

        this.distortionController = controller;

        controller.init();

        glSurfaceView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isClickable)
                    return false;
                return controller.onTouch(v, event);
            }
        });


    }

    /**
     * Steps the grid to its next section count and shows the matching icon on the header button.
     */
    private void switchGreed() {
        greedViewCenter.switchSectionsCount();
        gridView.setImageResource(greedViewCenter.getIconResId());
    }

    /**
     * Drops the last pair; when filters remain, the filter that is now last is appended to the
     * redo list. Example: with six entries, removeLast leaves four and the entry at index 3 is
     * added to redo.
     */
    private void undoFilter() {
        try {

            if (filters.size() > 0) {
                removeLast();

                if (filters.size() > 0) {

                    // The redo list is rebuilt from a copy taken before switchTo, so its contents
                    // stay the same whatever that call does to the list.
                    List<GPUImageFilter> newRendoList = new ArrayList<GPUImageFilter>(filtersRendo);

                    newRendoList.add(filters.get(filters.size() - 1));

                    switchTo(distortionController);

                    filtersRendo.clear();
                    filtersRendo.addAll(newRendoList);


                    notifyUndo();
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the newest redo filter, removes the last pair, then adds two pairs: the redo filter
     * and a plain filter. Example: four entries become two, then six. Because addFilter clears
     * filtersRendo, a copy is taken first and restored afterwards without the filter just used.
     */
    private void redoFilter() {

        if (filtersRendo.size() > 0) {
            List<GPUImageFilter> newRendoList = new ArrayList<GPUImageFilter>(filtersRendo);
            GPUImageFilter gpuImageFilter = filtersRendo.get(filtersRendo.size() - 1);

            removeLast();
            addFilter(gpuImageFilter);
            addFilter(new GPUImageFilter());

            updateFilterGroup();
            switchTo(distortionController);

            filtersRendo.clear();
            filtersRendo.addAll(newRendoList);
            filtersRendo.remove(gpuImageFilter);
        }

        notifyUndo();
    }

    /**
     * Undo is enabled only when more than one pair exists (over two entries), so a single pair
     * cannot be undone here; redo is enabled whenever the redo list is not empty.
     */
    private void notifyUndo() {
        cancelLastDistortionView.setEnabled(filters.size() > 2);
        rendoLastDistortionView.setEnabled(filtersRendo.size() > 0);
    }

    /**
     * Renders the live filter list as a GPUImageFilterGroupLastDraw; skipped while input is
     * disabled, so during an apply or close the snapshot group set by onApplayOld stays in place.
     */
    @Override
    public void updateFilterGroup() {

        if (!isClickable)
            return;
        GPUImageFilterGroupLastDraw gpuImageFilterGroupLastDraw = new GPUImageFilterGroupLastDraw(filters);
        gpuImage.setFilter(gpuImageFilterGroupLastDraw);
    }
}
