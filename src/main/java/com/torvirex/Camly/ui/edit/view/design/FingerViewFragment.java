/*
 * A full-screen overlay for smudge-style distortion of the editor's bitmap: it renders the image
 * through a GPUImage on a GLSurfaceView and forwards touches to whichever of three distortion
 * controllers is active. Controllers push GPU filters back through addFilter, removeLast and
 * updateFilterGroup, and the filter stack feeds undo and redo. Applying renders the stack, then
 * runs a finger-shift action on a worker thread and hands the result to EditActivity on the main
 * looper. An out-of-memory error there triggers reloads of the undo bitmap at shrinking sizes. The
 * isClickable flag acts as a busy lock that blocks touches, tool switching and filter edits while
 * an apply or close is running.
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

public class FingerViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, DiatortionView {

    /**
     * Busy lock: false while an apply or close is running, and switchTo, removeLast,
     * updateFilterGroup, onClick and the surface touch listener all check it before acting.
     */
    protected boolean isClickable = true;
    private DistortionController distortionController;
    private DistortionControllerLineAnaglif distortionControllerLineAnaglif;
    private DistortionControllerElipseAnaglif distortionControllerElipseAnaglif;
    private DistortionControllerElipse distortionControllerElipse;

    private ShopNotifyControllerOnlyPro shopController;
    private CachedGlApply cachedGlApply;
    private GreedView greedViewCenter;
    /**
     * Holds filters in pairs, a plain GPUImageFilter before each added one, so removeLast drops
     * two entries per step; both lists are synchronized wrappers, so single calls on them are
     * synchronized.
     */
    private List<GPUImageFilter> filters = Collections.synchronizedList(new ArrayList<GPUImageFilter>());
    private List<GPUImageFilter> filtersRendo = Collections.synchronizedList(new ArrayList<GPUImageFilter>());
    private View cancelLastDistortionView;
    private View rendoLastDistortionView;
    protected GPUImage gpuImage;
    private View lineAnaglifDistirtionView;
    private View elipseAnaglifDistirtionView;
    private View elipseDistirtionView;
    private View cancelView;
    private View applayView;
    private ImageView gridView;
    protected GLSurfaceView glSurfaceView;
    private boolean isGreedVisible;
    /**
     * Set only by onCancel; the apply worker and its posted runnables check it so they can drop
     * results that arrive after the overlay was closed.
     */
    private boolean isCanceled = false;
    /**
     * Makes closeSmooth run at most once per instance, so repeated back presses or cancel taps
     * start no second close.
     */
    private boolean isCloseInProcess = false;
    protected EditActivity activity;

    public FingerViewFragment(Context context) {
        super(context);
        init();
    }

    public FingerViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public FingerViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Closes through a separate CachedGlApply helper, whose applyWithoutCache calls close() and
     * then the helper's own onApplyFinished; showWaiter is overridden empty, so no waiting
     * indicator appears while it runs.
     */
    private void closeSmooth() {
        if (isCloseInProcess) {
            return;
        }
        isCloseInProcess = true;
        // Blocking clicks and touches here keeps the user from editing filters while the close is
        // underway.
        isClickable = false;
        CachedGlApply apply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {

            @Override
            protected void applyWithoutCache() {
                FingerViewFragment.this.close();
                onApplyFinished();
            }

            @Override
            protected void showWaiter() {
            }

        };
        apply.onApplay();
    }

    /**
     * Inflates the grid switcher into the activity's header rather than into this view, which is
     * why onCancel must remove gridView from the header separately.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = ((ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher));
        gridView.setOnClickListener(this);
    }

    private void notifyUndo() {
        // Undo needs more than one pair in the stack: with one pair (size 2) the button is
        // disabled, with two pairs (size 4) it is enabled. Redo is enabled whenever any entry is
        // waiting.
        cancelLastDistortionView.setEnabled(filters.size() > 2);
        rendoLastDistortionView.setEnabled(filtersRendo.size() > 0);
    }

    private void onApplayFinished() {
        if (cachedGlApply == null) {
            return;
        }
        cachedGlApply.onApplyFinished();
    }

    /**
     * Redo re-adds the newest redo entry as a new pair after dropping the current last pair, then
     * appends a blank pair. For example, [p,a,p,w] with redo entry r becomes [p,a], then
     * [p,a,p,r], then [p,a,p,r,p,blank].
     */
    private void redoFilter() {
        if (filtersRendo.size() > 0) {
            // addFilter clears filtersRendo, so a copy is taken first and written back afterward
            // minus the entry just redone.
            ArrayList<GPUImageFilter> newList = new ArrayList<>(filtersRendo);
            GPUImageFilter lastFilter = filtersRendo.get(filtersRendo.size() - 1);
            removeLast();
            addFilter(lastFilter);
            addFilter(new GPUImageFilter());
            updateFilterGroup();
            switchTo(distortionController);
            filtersRendo.clear();
            filtersRendo.addAll(newList);
            filtersRendo.remove(lastFilter);
        }
        notifyUndo();
    }

    /**
     * Cycles the grid's section count and updates the header icon to match the new state.
     */
    private void switchGreed() {
        greedViewCenter.switchSectionsCount();
        gridView.setImageResource(greedViewCenter.getIconResId());
    }

    /**
     * Drops the last pair. If anything remains, the filter now on top of the stack is appended to
     * the redo list, and the active controller is re-initialised through switchTo. Any exception
     * is printed and swallowed.
     */
    private void undoFilter() {
        try {
            if (filters.size() > 0) {
                removeLast();
                if (filters.size() > 0) {
                    // The copy is taken before switchTo and written back after it, so the list
                    // ends as its earlier entries plus this filter, whatever switchTo does to
                    // filtersRendo.
                    ArrayList<GPUImageFilter> newList = new ArrayList<>(filtersRendo);
                    newList.add(filters.get(filters.size() - 1));
                    switchTo(distortionController);
                    filtersRendo.clear();
                    filtersRendo.addAll(newList);
                    notifyUndo();
                }
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void addFilter(GPUImageFilter filter) {
        // Each filter is pushed after a plain GPUImageFilter so the stack grows in pairs. A new
        // edit empties the redo list, as usual for undo history.
        filters.add(new GPUImageFilter());
        filters.add(filter);
        filtersRendo.clear();
        notifyUndo();
    }

    /**
     * Subclasses can override close to change what closing does; here it is the same as
     * cancelling.
     */
    protected void close() {
        onCancel();
    }

    /**
     * Only the back key's down event is handled and consumed; every other event returns false
     * without going through the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    closeSmooth();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Inflates the layout, binds GPUImage to the surface with CENTER_INSIDE scaling, and creates
     * the three controllers, each given this view as its callback. The elliptical controller
     * starts as the active one.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_finger, this);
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
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheView = (ImageView) findViewById(R.id.cache_gl_view);
        // Apply helper used by onApplay; its fallback path runs onApplayOld.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheView, true) {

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
        distortionController = distortionControllerElipse;
        // Hides the help view when the app's finger animation setting is off.
        boolean anim = InitDI.Companion.injectSettingsApp().getFingerAnimation();
        if (!anim) {
            findViewById(R.id.help_view).setVisibility(View.GONE);
        }
    }

    /**
     * After each child is measured, the surface and grid are re-measured to exact sizes that keep
     * the bitmap's aspect ratio inside the surface's measured bounds, so the grid lies exactly
     * over the image.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (gpuImage != null) {
            if (gpuImage.getBitmapSrc() == null) {
                return;
            }
            Bitmap bitmap = gpuImage.getBitmapSrc();
            int maxWidth = glSurfaceView.getMeasuredWidth();
            int maxHeight = glSurfaceView.getMeasuredHeight();
            int widthBitmap = bitmap.getWidth();
            // Example: a 1080x1920 surface and a 2000x1000 bitmap give resWidth 1920/1000*2000 =
            // 3840, clamped to 1080, and resHeight 1080/2000*1000 = 540, so both views measure
            // 1080x540.
            int heightBitmap = bitmap.getHeight();
            // fit the bitmap's aspect ratio inside the surface bounds
            int resWidth = (int) (1d * maxHeight / heightBitmap * widthBitmap);
            int resHeight = (int) (1d * maxWidth / widthBitmap * heightBitmap);
            resHeight = resHeight > maxHeight ? maxHeight : resHeight;
            resWidth = resWidth > maxWidth ? maxWidth : resWidth;
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(resWidth, MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(resHeight, MeasureSpec.EXACTLY);
            glSurfaceView.measure(widthMeasureSpec, heightMeasureSpec);
            greedViewCenter.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * When a shop controller is set and refuses the apply, nothing happens; otherwise the cached
     * apply helper runs, and its fallback leads to onApplayOld.
     */
    protected void onApplay() {
        if (shopController != null && !shopController.checkForApply(this.applayView)) {
            return;
        }
        if (cachedGlApply != null)
            cachedGlApply.onApplay();
    }

    /**
     * Renders the whole stack as one plain filter group, then after a 500 ms delay on the main
     * looper starts a worker thread that builds the result bitmap. Every outcome posts back to the
     * main looper to hide the waiter and call onApplayFinished.
     */
    protected void onApplayOld() {
        if (!isClickable) {
            return;
        }
        // From here on, touches and filter edits are ignored until a posted runnable sets this
        // back to true or the view is removed.
        isClickable = false;
        activity.showWater();
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Smudge.Apply");
        List<GPUImageFilter> list = new ArrayList<>();
        list.addAll(filters);
        // A copy of the list is given to the group, so later changes to filters do not alter the
        // frame being applied.
        gpuImage.setFilter(new GPUImageFilterGroup(list));
        gpuImage.requestRender();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    activity.clearFingerMaskCache();
                    // The action is built from the current GPUImage state and applied to the
                    // source bitmap; it is added to history only when it yields a usable bitmap.
                    FingerShiftAction action = ElipseViewFragment.getFingerShiftAction(gpuImage, getContext());
                    final Bitmap bitmap = action.apply(gpuImage.getBitmapSrc());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(action);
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
                        // A null or recycled result still closes the overlay, but nothing is added
                        // to history.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                                close();
                                onApplayFinished();
                            }
                        });
                    }
                } catch (OutOfMemoryError error) {
                    // On out-of-memory, image and SVG caches are cleared before falling back to
                    // reloading the undo bitmap and filtering it at a reduced size.
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    // The current bitmap is released once a retry succeeds.
                    System.gc();
                    isClickable = false;
                    final DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();
                    // retry with a smaller undo bitmap on each pass
                    int resolutionDivider = 6;
                    // The target edge is getImageMaxSize*5/resolutionDivider. With a max size of
                    // 4096, the first pass asks for 20480/6 = 3413 pixels, and the last allowed
                    // divider, 29, asks for 706.
                    final Bitmap resultBitmap[] = {null};
                    while (true) {
                        // After the divider reaches 30 the retries stop; the waiter is hidden and
                        // input re-enabled, but the overlay stays open.
                        if (resolutionDivider >= 30) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.hideWater();
                                    onApplayFinished();
                                }
                            });
                            return;
                        }
                        Utils.resycle(resultBitmap[0]);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();
                        try {
                            // Recovers the activity from the context when the field is null,
                            // before its undo URL is read.
                            if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity) {
                                activity = Utils.getEditActivity(getContext());
                            }
                            final String uri = activity.getUndoBitmapUrl();
                            final int resolution = Utils.getImageMaxSize(getContext()) * 5 / resolutionDivider;
                            resultBitmap[0] = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(resolution, resolution), options);

                            // A cancel during the synchronous load wins: the loaded bitmap is
                            // recycled and the worker ends without touching the activity.
                            if (isCanceled) {
                                Utils.resycle(resultBitmap[0]);
                                return;
                            }

                            if (resultBitmap[0] == null || resultBitmap[0].isRecycled()) {
                                resolutionDivider++;
                                continue;
                            }

                            // Applies the current GPU filter to the reloaded bitmap. The source is
                            // recycled only when a distinct copy came back, so the returned bitmap
                            // is never recycled by mistake.
                            final Bitmap cpy = gpuImage.getBitmapWithFilterApplied(resultBitmap[0]);
                            if (cpy != resultBitmap[0] && resultBitmap[0] != null)
                                resultBitmap[0].recycle();

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the main thread, since a cancel can land
                                    // between posting and running.
                                    if (isCanceled) {
                                        return;
                                    }
                                    Bitmap previous = activity.getBitmap();
                                    activity.setBitmap(cpy);
                                    // The bitmap the activity held before is recycled only when it
                                    // differs from the new one.
                                    if (previous != cpy) Utils.resycle(previous);
                                    isClickable = true;
                                    activity.hideWater();
                                    close();
                                    onApplayFinished();
                                }
                            });
                            return;

                        } catch (OutOfMemoryError error1) {
                            error1.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                            resolutionDivider++;
                        } catch (Throwable thr) {
                            // Any error other than out-of-memory ends the retry loop and closes
                            // the overlay without a result.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.hideWater();
                                    close();
                                    onApplayFinished();
                                }
                            });
                            break;
                        }
                    }
                } catch (final Throwable throwable) {
                    // Any failure outside the retry path prints its stack trace on the main
                    // thread, then closes the overlay.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            throwable.printStackTrace();
                            activity.hideWater();
                            close();
                            onApplayFinished();
                        }
                    });
                }
            }
        };
        // The worker starts after a 500 ms delay posted to the main looper, which lets the render
        // request above be queued first.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(runnable).start();
            }
        }, 500);
    }

    /**
     * Loader callback: shows the activity's freshly loaded bitmap and hides the waiter that show()
     * put up when no bitmap was available yet.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Tears down everything show() set up: detaches from its parent, restores back and share,
     * removes the header grid switcher, stops every controller animation, finishes the cached
     * apply and hides the shop prompt.
     */
    protected void onCancel() {
        // Set first so that a worker thread still running in onApplayOld discards its result.
        isCanceled = true;
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(FingerViewFragment.this);
        activity.setBackAndShareVisibility(VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
        distortionControllerElipseAnaglif.canceAnimation();
        distortionControllerElipse.canceAnimation();
        distortionControllerLineAnaglif.canceAnimation();
        onApplayFinished();
        if (shopController != null) {
            shopController.hide();
        }
    }

    /**
     * Each branch compares the clicked view by identity. Choosing a tool switches the controller,
     * plays its animation and marks only that tool's view as selected.
     */
    @Override
    public void onClick(View view) {
        // Animations are cancelled on every click, including clicks ignored by the busy check
        // below.
        distortionControllerLineAnaglif.canceAnimation();
        distortionControllerElipseAnaglif.canceAnimation();
        distortionControllerElipse.canceAnimation();
        if (!isClickable) {
            return;
        }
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
        if (lineAnaglifDistirtionView == view) {
            this.switchTo(distortionControllerLineAnaglif);
            distortionControllerLineAnaglif.animate();
            lineAnaglifDistirtionView.setSelected(true);
            elipseAnaglifDistirtionView.setSelected(false);
            elipseDistirtionView.setSelected(false);
        }
        if (elipseAnaglifDistirtionView == view) {
            this.switchTo(distortionControllerElipseAnaglif);
            distortionControllerElipseAnaglif.animate();
            lineAnaglifDistirtionView.setSelected(false);
            elipseAnaglifDistirtionView.setSelected(true);
            elipseDistirtionView.setSelected(false);
        }
        if (elipseDistirtionView == view) {
            this.switchTo(distortionControllerElipse);
            distortionControllerElipse.animate();
            lineAnaglifDistirtionView.setSelected(false);
            elipseAnaglifDistirtionView.setSelected(false);
            elipseDistirtionView.setSelected(true);
        }
    }

    /**
     * On a size change, the activity's bitmap is reloaded, if usable, and the live filters list is
     * set as the GPU filter. This needs activity to be set already, which show() does before
     * adding the view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            Bitmap bitmap = activity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                setBitmap(bitmap);
            }
            gpuImage.setFilter(new GPUImageFilterGroupLastDraw(filters));
        }
    }

    /**
     * Consumes every touch that reaches this view, so touches are not passed on to the editor
     * views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Removes the newest pair. With fewer than two entries, or while busy, the stack is left as it
     * is, but the undo buttons are still refreshed.
     */
    @Override
    public void removeLast() {
        if (!isClickable) {
            return;
        }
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

    /**
     * Loads the bitmap into GPUImage, which renders it with the current filter.
     */
    public void setBitmap(Bitmap srcBitmap) {
        gpuImage.setImage(srcBitmap);
    }

    /**
     * Sets the activity first, so onLayout and the click handlers can use it, then loads the
     * bitmap, attaches this view to the center container and takes focus so dispatchKeyEvent
     * receives the back key.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        this.switchTo(distortionController);
        initGridSwitcher(activity);
        // With no bitmap yet, the waiter stays up until onBitmapLoadedComplete hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }
        distortionControllerElipse.animate();
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Smudge");
    }

    /**
     * Makes the given controller active, re-initialises it and routes surface touches to it.
     * Ignored while busy, so the previous controller stays active.
     */
    public void switchTo(final DistortionController controller) {
        if (!isClickable) {
            return;
        }
        distortionController = controller;
        controller.init();
        glSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The lock is read on each event rather than when the listener is installed, so
                // touches stop as soon as an apply or close starts.
                if (!FingerViewFragment.this.isClickable) {
                    return false;
                }
                return controller.onTouch(v, event);
            }
        });
    }

    /**
     * Rebuilds the GPU filter from the live filters list after a controller changes it; skipped
     * while busy, so the group set by onApplayOld is not replaced mid-apply.
     */
    @Override
    public void updateFilterGroup() {
        if (!isClickable) {
            return;
        }
        gpuImage.setFilter(new GPUImageFilterGroupLastDraw(filters));
    }

}
