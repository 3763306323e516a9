/*
 * Shows a tone-curve editor over a live preview of the activity's bitmap and commits the chosen
 * curves to the activity and its history. Four CurveModel fields hold the composite, red, green
 * and blue curves, and the `state` field picks which one the CurveEditorView edits. Every curve
 * change copies all four into one GPUImageToneCurveFilter and re-renders the GLSurfaceView.
 * Applying builds an AdjustColorBalanceAction on a worker thread and posts the result to the main
 * thread. When that runs out of memory, it reloads the undo bitmap at shrinking sizes instead.
 * `show(EditActivity)` must run before layout, cancel or apply, because those paths dereference
 * `activity`.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveController;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveControllerDots;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveDrawer;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveDrawerDots;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveEditorView;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveModel;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.filter.applay.LongTouchListener;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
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
 * Acts as its own click, bitmap-load, curve-change and percent-scroller listener, so every
 * callback shares the fields below.
 */
public class CurvesViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, CurveEditorView.OnCurveChangeListener, PercentScroller.Listener {
    /**
     * Renders the preview; its source bitmap is also the input for the normal apply path.
     */
    protected GPUImage gpuImage;
    private EditActivity activity;
    private GLSurfaceView glSurfaceView;
    private View cancelView;
    private View applayView;
    private View sizeCenterView;
    private SubscriptionBanner shopController;
    private LinearLayout subPanelView;
    private View toolbarView;

    /**
     * Selects which model field `onCurveChanged` overwrites and which model the channel buttons
     * last put into the editor.
     */
    private State state = State.rgb;
    /**
     * Created on the first curve change and then reused, so `hideOriginalImage` can put the same
     * filter back.
     */
    private GPUImageToneCurveFilter filter;

    private View blueView;
    private View greenView;
    private View redView;
    private ImageView rgbView;
    private CurveEditorView curveEditor;
    /**
     * Set false during apply and close so `onClick` and the original-image button do nothing; the
     * failure paths of apply set it back to true.
     */
    private boolean isClickable = true;
    /**
     * Built in `init`; its `applyWithoutCache` fallback calls `applayStandart`.
     */
    private CachedGlApply cachedGlApply;
    /**
     * Holds one curve per channel; each field can be replaced by the model instance the editor
     * passes to `onCurveChanged`.
     */
    private CurveModel percentageRgb = new CurveModel();
    private CurveModel percentageRed = new CurveModel();
    private CurveModel percentageGreen = new CurveModel();
    private CurveModel percentageBlue = new CurveModel();
    /**
     * Set by `onCancel` and read by the worker's out-of-memory retry path, which then drops its
     * result and reloads history instead.
     */
    private boolean isCanceled = false;
    private ImageView sectionsSwitchView;
    private ImageView gridView;
    private ImageView originalView;
    /**
     * Makes `closeSmooth` do its work at most once per instance.
     */
    private boolean isCloseInProcess = false;

    /**
     * All three view constructors end in `init`, so inflation and wiring happen however the view
     * is created.
     */
    public CurvesViewFragment(Context context) {
        super(context);
        init();
    }

    public CurvesViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvesViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Puts all four channel buttons into their unselected look before `onClick` selects one of
     * them.
     */
    private void clearColors() {
        rgbView.setImageResource(R.drawable.edit_tool_lights_balance_rgb_free);
        redView.setSelected(false);
        greenView.setSelected(false);
        blueView.setSelected(false);
    }

    /**
     * Both cancel and a finished apply tear down through `onCancel`.
     */
    private void close() {
        onCancel();
    }

    private void closeSmooth() {
        // A second back press or cancel tap while closing is ignored.
        if (isCloseInProcess) return;

        isCloseInProcess = true;
        isClickable = false;

        // Builds a throwaway CachedGlApply with the last flag false and an empty waiter. Its
        // `applyWithoutCache` closes this panel and then calls `onApplyFinished` on that same
        // temporary object, not this class's `onApplayFinished`.
        new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {
            @Override
            protected void showWaiter() {

            }

            @Override
            protected void applyWithoutCache() {
                CurvesViewFragment.this.close();
                onApplyFinished();
            }
        }.onApplay();
    }

    /**
     * Converts the model's `getCurveLinePoints255` list into the array form the tone-curve filter
     * and the action take; an empty list gives a zero-length array.
     */
    private PointF[] getDotsPercentage(CurveModel model) {
        List<PointF> points = model.getCurveLinePoints255();
        return points.toArray(new PointF[points.size()]);
    }

    private double getProgressByPercentage(float percent) {
        // Scales by 2.55 and then maps linearly: percent 0 gives (0+1)/2 = 0.5, and percent 1
        // gives (-2.55+1)/2 = -0.775.
        percent = percent * 2.55f;
        return (-percent + 1d) / 2d;
    }

    /**
     * Restores the preview by re-running `onCurveChanged` with the editor's model, which sets the
     * tone-curve filter on `gpuImage` again in place of the plain one.
     */
    private void hideOriginalImage() {
        curveEditor.updateSectionsCount();
        updatePercentage();
    }

    private void initGridSwitcher(EditActivity activity) {

        // The three header controls are inflated into the activity's header layout, not into this
        // view; `onCancel` removes them by these references.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_curves_sections, activity.getHeaderLayout());
        this.sectionsSwitchView = activity.getHeaderLayout().findViewById(R.id.curves_sections);
        this.sectionsSwitchView.setOnClickListener(this);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
        this.gridView = activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        this.gridView.setOnClickListener(this);


        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());
        this.originalView = activity.getHeaderLayout().findViewById(R.id.curves_original);
        // Press-and-hold control: ACTION_DOWN shows the unfiltered image, and up, cancel or
        // outside restores the curves. Returning true for every event keeps the rest of the
        // gesture coming to this listener, even while clicks are disabled.
        this.originalView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isClickable) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showOriginalImage();
                }

                if (event.getAction() == MotionEvent.ACTION_UP ||
                        event.getAction() == MotionEvent.ACTION_CANCEL ||
                        event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    hideOriginalImage();
                }


                return true;
            }
        });
    }

    private void onApplay() {
        // The subscription banner exists only when the paid setting was on in `show`; when it
        // refuses the apply, nothing happens.
        if (shopController!=null && !this.shopController.checkForApply(applayView)) return;

        // GPUImage's device workaround check routes apply through a full-size surface resize
        // first; otherwise the cached helper decides, and it falls back to `applayStandart`.
        if (GPUImage.needsGalaxyYHack()) {
            applayGalexy();
        } else {
            if (cachedGlApply != null) {
                cachedGlApply.onApplay();
            }
        }

    }

    private void onApplayFinished() {
        // Guarded because this is also reached from worker-posted callbacks.
        if (cachedGlApply == null) return;
        cachedGlApply.onApplyFinished();
    }

    private void onCancel() {
        // Flags are set first, so a running apply worker sees `isCanceled` on its next check.
        isClickable = false;
        isCanceled = true;
        // False when the view has no parent, so a repeat call does not delete the GPUImage image
        // or remove the view again; the header and activity steps below still run.
        if (this.getParent() instanceof ViewGroup) {
            gpuImage.deleteImage();
            glSurfaceView.setVisibility(View.GONE);
            sizeCenterView.setVisibility(View.GONE);
            ((ViewGroup) this.getParent()).removeView(CurvesViewFragment.this);
        }

        activity.setBackAndShareVisibility(View.VISIBLE);

        activity.getHeaderLayout().removeView(gridView);
        activity.getHeaderLayout().removeView(originalView);
        activity.getHeaderLayout().removeView(sectionsSwitchView);

        activity.hideWater();

        if (shopController!=null) this.shopController.hide();
    }

    private void showOriginalImage() {
        // A plain GPUImageFilter passes the image through unchanged. The tone-curve filter stays
        // in its field for `hideOriginalImage`, and the editor is hidden so it does not cover the
        // preview.
        gpuImage.setFilter(new GPUImageFilter());
        gpuImage.requestRender();
        curveEditor.setVisibility(GONE);
    }

    private void switchCurveTypes() {
        // Toggling the header button switches between the dots drawer and controller and the
        // standard ones.
        sectionsSwitchView.setSelected(!sectionsSwitchView.isSelected());

        CurveModel selectedModel = curveEditor.getModel();

        if (sectionsSwitchView.isSelected()) {
            // Entering dots mode keeps the existing curves and only swaps how the current model is
            // drawn and edited.
            curveEditor.setCurveDrawer(new CurveDrawerDots(selectedModel, getContext()));
            curveEditor.setCurveController(new CurveControllerDots(selectedModel));
            curveEditor.invalidate();
            onCurveChanged(selectedModel);
        } else {
            // Leaving dots mode resets all four curves before the standard drawer and controller
            // are installed.
            percentageRgb.reset();
            percentageRed.reset();
            percentageGreen.reset();
            percentageBlue.reset();

            curveEditor.setCurveDrawer(new CurveDrawer(selectedModel, getContext()));
            curveEditor.setCurveController(new CurveController(selectedModel));
            // Each model is passed through `setModel`, and the previously selected one goes last
            // so the editor ends on it; `onCurveChanged` then pushes the reset curves into the
            // filter.
            curveEditor.setModel(percentageRgb);
            curveEditor.setModel(percentageRed);
            curveEditor.setModel(percentageGreen);
            curveEditor.setModel(percentageBlue);
            curveEditor.setModel(selectedModel);
            curveEditor.invalidate();
            onCurveChanged(selectedModel);
        }
    }

    private void switchGreed() {
        // Cycles the editor's section count and updates the grid icon to match the new count.
        curveEditor.switchSectionsCount();
        gridView.setImageResource(curveEditor.getIconResId());
    }

    private void updatePercentage() {
        // Re-pushes the current model, which rebuilds all four filter curves and re-renders.
        onCurveChanged(curveEditor.getModel());
    }

    /**
     * Temporarily enlarges the GL surface to the bitmap's full pixel size under a black overlay.
     * After 500 ms it sets the image again, and after 1000 ms it runs the normal apply and
     * restores the saved size. Both handlers use the calling thread's looper and count from the
     * same moment, so the apply starts about 500 ms after the image reset.
     */
    public void applayGalexy() {

        // Covers the preview while the surface is resized to the full bitmap size
        final View view_overlay = new View(getContext());
        view_overlay.setBackgroundColor(0xff000000);
        final FrameLayout layout = findViewById(R.id.size_center);
        layout.addView(view_overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bitmap bm = activity.getBitmap();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
        // Saved before being overwritten so the second delayed task can restore the preview's
        // size.
        final int old_width = params.width;
        final int old_height = params.height;
        int image_width = bm.getWidth();
        int image_height = bm.getHeight();

        params.width = image_width;
        params.height = image_height;


        params.topMargin = 0;
        params.bottomMargin = 0;
        params.rightMargin = 0;
        params.leftMargin = 0;


        // Both the surface and its parent must relayout for the new size to take effect.
        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();


        // Clicks stay blocked through the delays; the apply outcome decides whether they come
        // back.
        isClickable = false;

        (new Handler()).postDelayed(new Runnable() {
            public void run() {

                gpuImage.setImage(activity.getBitmap());
            }
        }, 500);

        (new Handler()).postDelayed(new Runnable() {
            public void run() {

                applayStandart();

                // Only width and height are restored here; the zeroed margins stay as set above.
                ViewGroup.LayoutParams params = glSurfaceView.getLayoutParams();
                params.width = old_width;
                params.height = old_height;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();
                layout.removeView(view_overlay);


            }
        }, 1000);


    }

    /**
     * Runs the whole apply on a new plain thread behind `showWater`. On success it records the
     * action, sets the activity bitmap and closes on the main thread. A null or recycled result
     * re-enables clicks and leaves the panel open.
     */
    public void applayStandart() {

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves.Apply");

        activity.showWater();

        final Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    isClickable = false;

                    // Snapshots the four curves as they are when the worker starts.
                    PointF[] rgb = getDotsPercentage(percentageRgb);
                    PointF[] blue = getDotsPercentage(percentageBlue);
                    PointF[] green = getDotsPercentage(percentageGreen);
                    PointF[] red = getDotsPercentage(percentageRed);

                    final AdjustColorBalanceAction action = new AdjustColorBalanceAction(rgb, red, green, blue, getContext());
                    // Works on GPUImage's source bitmap; the result is used only when it is
                    // non-null and not recycled.
                    final Bitmap bitmap = action.apply(gpuImage.getBitmapSrc());


                    if (bitmap != null && bitmap.isRecycled() == false) {
                        // The action is added to history from the worker thread, before the
                        // main-thread post.
                        activity.getHistory().addAction(action);
                        Handler mainHandler = new Handler(Looper.getMainLooper());

                        mainHandler.post(new Runnable() {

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
                                isClickable = true;
                                activity.hideWater();
                                onApplayFinished();
                            }
                        });
                    }

                } catch (OutOfMemoryError e) {
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    Utils.resycle(activity.getBitmap());
                    System.gc();

                    // Retry with a progressively smaller copy of the undo bitmap
                    isClickable = false;
                    activity.showWater();
                    DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).build();
                    Bitmap bitmap = null;


                    // Tries divisors 6 to 29, so at most 24 loads happen, and the first successful
                    // one ends the worker.
                    for (int i = 6; i < 30; i++) {


                        // Drops the previous attempt's bitmap before the next load; on the first
                        // pass `bitmap` is still null.
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();
                        try {
                            // When `activity` is null, it is looked up again from the context
                            // before the undo path is read.
                            if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity) {
                                activity = (EditActivity) Utils.getEditActivity(getContext());
                            }
                            String path = activity.getUndoBitmapUrl();


                            int size = Utils.getImageMaxSize(getContext());
                            // Target edge is size*5/i; with a max size of 4000 the tries run 3333,
                            // 2857, 2500 down to 689 at i = 29.
                            int big_init_size = (size * 5) / (i);
                            bitmap = ImageLoader.getInstance().loadImageSync(path, new ImageSize(big_init_size, big_init_size), options);


                            // A cancel during the load discards the bitmap and asks the activity
                            // to reload from history, without touching this view further.
                            if (isCanceled) {
                                Utils.resycle(bitmap);
                                new Handler(Looper.getMainLooper()).post(() -> activity.updateHistory());
                                return;
                            }

                            if (bitmap != null && bitmap.isRecycled() == false) {
                                // Uses GPUImage's current filter, the tone curve set by
                                // `onCurveChanged`, on the smaller bitmap. The input is recycled
                                // only when a different bitmap came back.
                                final Bitmap bitmapNew = gpuImage.getBitmapWithFilterApplied(bitmap);
                                if (bitmapNew != bitmap && bitmap != null) {
                                    bitmap.recycle();
                                }

                                Handler mainHandler = new Handler(Looper.getMainLooper());

                                mainHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Checked again on the main thread, because a cancel can
                                        // land between the post and this run.
                                        if (isCanceled) {
                                            activity.updateHistory();
                                            return;
                                        }

                                        // The history action reads the model fields at the moment
                                        // this main-thread task runs.
                                        activity.getHistory().addAction(new AdjustColorBalanceAction(getDotsPercentage(percentageRgb), getDotsPercentage(percentageRed), getDotsPercentage(percentageGreen), getDotsPercentage(percentageBlue), getContext()));
                                        activity.setBitmap(bitmapNew);
                                        isClickable = true;

                                        activity.hideWater();

                                        onApplayFinished();
                                        close();
                                    }

                                });

                                return;
                            }
                        } catch (OutOfMemoryError ep) {
                            ep.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable t) {
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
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

                    // Reached only when every size failed; the current bitmap was recycled above,
                    // so it is reloaded and the editor closes.
                    isClickable = true;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            activity.updateHistory();
                            activity.hideWater();
                            onApplayFinished();
                            close();
                        }
                    });
                } catch (Throwable t) {
                    // Catches failures outside the retry logic; the panel is hidden and closed
                    // without adding anything to history.
                    t.printStackTrace();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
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
        new Thread(r).start();

    }

    /**
     * Back-key presses close the panel and are consumed. Every other key returns false without
     * going to the superclass, so it is reported as unhandled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeSmooth();
            return true;
        }

        return false;
    }

    /**
     * Inflates the layout into this view, attaches GPUImage to the surface with CENTER_INSIDE
     * scaling, and wires the click, curve-change and long-press listeners.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_lights_curves, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);

        this.subPanelView = findViewById(R.id.toolbar_subpanel);
        this.toolbarView = findViewById(R.id.toolbar);
        this.cancelView = findViewById(R.id.tool_cancel);
        this.applayView = findViewById(R.id.tool_applay);
        this.sizeCenterView = findViewById(R.id.size_center);


        this.rgbView = findViewById(R.id.balance_rgb);
        this.redView = findViewById(R.id.balance_red);
        this.greenView = findViewById(R.id.balance_green);
        this.blueView = findViewById(R.id.balance_blue);

        this.curveEditor = findViewById(R.id.curve_editor);
        this.curveEditor.setAspectRation(1.0f);


        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView((GLSurfaceView) glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        ImageView cacheGlView = findViewById(R.id.cache_gl_view);
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlView, true) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };


        // Every sub-panel child gets this click listener; `onClick` ignores children that match
        // none of its fields.
        for (int i = 0; i < subPanelView.getChildCount(); i++) {
            subPanelView.getChildAt(i).setOnClickListener(this);
        }


        this.applayView.setOnClickListener(this);
        this.cancelView.setOnClickListener(this);

        this.rgbView.setOnClickListener(this);
        this.redView.setOnClickListener(this);
        this.greenView.setOnClickListener(this);
        this.blueView.setOnClickListener(this);

        this.curveEditor.setOnCurveChangeListener(this);

        subPanelView.setOnTouchListener(new SimpleOnTouchListener(true));


        Animation animationFromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.up);
        toolbarView.startAnimation(animationFromBottom);


        // A long press on the center area shows the unfiltered image, and ending it restores the
        // curves, like the header's original button.
        FrameLayout_DispatchTouchListener centerLayout = findViewById(R.id.size_center);
        centerLayout.setOnTouchListener(new SimpleOnTouchListener(true));
        centerLayout.addOnTouchListener(new LongTouchListener() {
            @Override
            protected void onStartLongPress() {
                showOriginalImage();

                Log.e("asdf", "onStartLongPress");
            }


            @Override
            protected void onCancelLongPress() {
                hideOriginalImage();

                Log.e("asdf", "onCancelLongPress");
            }
        });


    }

    /**
     * After the default measure, re-measures the GL surface and cache view to the bitmap's aspect
     * inside the surface's space. For example, 1080x1500 available and a 4000x3000 image give
     * new_w = 1500/3000*4000 = 2000, capped to 1080, and new_h = 1080/4000*3000 = 810. FrameLayout
     * measures each child through here, so this repeats per child.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        // Skipped until GPUImage has a source bitmap, which also avoids dividing by zero image
        // sizes.
        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            Bitmap bm = gpuImage.getBitmapSrc();
            int available_width = glSurfaceView.getMeasuredWidth();
            int available_height = glSurfaceView.getMeasuredHeight();
            int image_width = bm.getWidth();
            int image_height = bm.getHeight();
            int new_w = (int) (available_height * 1d / image_height * image_width);
            int new_h = (int) (available_width * 1d / image_width * image_height);
            new_h = new_h > available_height ? available_height : new_h;
            new_w = new_w > available_width ? available_width : new_w;

            int new_widthMeasureSpec = MeasureSpec.makeMeasureSpec(new_w, MeasureSpec.EXACTLY);
            int new_heightMeasureSpec = MeasureSpec.makeMeasureSpec(new_h, MeasureSpec.EXACTLY);

            // Measure errors are printed and do not stop the layout pass.
            try {
                findViewById(R.id.gl_surface_view).measure(new_widthMeasureSpec, new_heightMeasureSpec);
                findViewById(R.id.cache_gl_view).measure(new_widthMeasureSpec, new_heightMeasureSpec);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void onBitmapLoadedComplete() {
        this.setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    @Override
    public void onClick(View v) {
        // Each branch below compares by identity and runs on its own, so one tap runs at most one
        // matching branch.
        if (!isClickable) return;


        if (applayView == v) {
            onApplay();
        }

        if (cancelView == v) {
            closeSmooth();

        }

        if (rgbView == v) {
            clearColors();
            // The composite button marks selection by swapping its image; `clearColors` puts the
            // unselected image back.
            rgbView.setImageResource(R.drawable.edit_tool_lights_balance_rgb_select);
            state = State.rgb;
            // Switching channels only changes which model the editor edits; the filter keeps all
            // four curves.
            curveEditor.setModel(percentageRgb);
            curveEditor.setLineColor(Color.parseColor("#ffffffff"));
            curveEditor.invalidate();
        }
        if (redView == v) {
            clearColors();
            redView.setSelected(true);
            state = State.red;
            curveEditor.setModel(percentageRed);
            curveEditor.setLineColor(Color.parseColor("#ffF2665E"));
            curveEditor.invalidate();
        }
        if (blueView == v) {
            clearColors();
            blueView.setSelected(true);
            state = State.blue;
            curveEditor.setModel(percentageBlue);
            curveEditor.setLineColor(Color.parseColor("#ff5EB0F2"));
            curveEditor.invalidate();
        }
        if (greenView == v) {
            clearColors();
            greenView.setSelected(true);
            state = State.green;
            curveEditor.setModel(percentageGreen);
            curveEditor.setLineColor(Color.parseColor("#ff8DF25E"));
            curveEditor.invalidate();
        }

        if (gridView == v) {
            switchGreed();
        }

        if (sectionsSwitchView == v) {
            switchCurveTypes();
        }
    }

    @Override
    public void onCurveChanged(CurveModel model) {
        try {
            // Lazy creation means the first filter only appears once a curve changes or the
            // preview is restored.
            if (filter == null) {
                filter = new GPUImageToneCurveFilter();
            }


            // Stores the editor's model into the field for the current channel, so that field and
            // the editor then share one instance.
            if (state == State.rgb) {
                percentageRgb = model;
            }

            if (state == State.red) {
                percentageRed = model;
            }

            if (state == State.green) {
                percentageGreen = model;
            }

            if (state == State.blue) {
                percentageBlue = model;
            }

            // All four channels are re-sent on every change, so the preview always reflects every
            // curve together.
            filter.setRedControlPoints(getDotsPercentage(percentageRed));
            filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
            filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
            filter.setRgbCompositeControlPoints(getDotsPercentage(percentageRgb));

            gpuImage.setFilter(filter);
            gpuImage.requestRender();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Each changed layout reloads the activity's bitmap into GPUImage, so `activity` must be
        // set before this view is laid out.
        if (changed) {
            gpuImage.setImage(activity.getBitmap());
        }
    }

    @Override
    public void onPercentChanged(final double percent) {
        // Returns at once while clicks are enabled, so the percent only re-pushes curves while
        // clicks are blocked; the value itself is not read.
        if (isClickable) return;

        updatePercentage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches this view so it does not fall through to views
        // underneath.
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * The activity and bitmap are set before the view is added to the center view, because the
     * layout pass calls `onLayout`, which reads the activity.
     */
    public void show(EditActivity activity) {

        this.setActivity(activity);
        this.setBitmap(activity.getBitmap());

        activity.getCenterView().addView(CurvesViewFragment.this);
        activity.setBackAndShareVisibility(View.GONE);


        // Focus lets `dispatchKeyEvent` receive the back key.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();


        // With no bitmap yet, the waiter stays up until `onBitmapLoadedComplete` hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }


        initGridSwitcher(activity);

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves");

        // The subscription banner, and with it the apply check in `onApplay`, exists only when the
        // `is_curves_paid` setting is true.
        if(InitDI.Companion.injectSettingsApp().getBoolean("is_curves_paid", false)) {
            shopController = new SubscriptionBanner();
            shopController.show(activity.getCenterView());
        }
    }

    /**
     * One value per editable curve, matching the four model fields and channel buttons.
     */
    private enum State {
        rgb, red, green, blue
    }

}
