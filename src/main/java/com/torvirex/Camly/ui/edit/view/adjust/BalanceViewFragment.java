/*
 * Shows a full-screen panel for editing tone curves of the current picture, one curve per channel
 * (composite, red, green and blue), with a live GPU preview. show() attaches the panel to an
 * EditActivity, loads the activity's bitmap into a GPUImage bound to the GLSurfaceView, and adds
 * header buttons for grid density and hold-to-compare. Each curve change from the CurveEditorView
 * is stored in the field for the selected State and pushed into one shared
 * GPUImageToneCurveFilter. Applying runs on a background thread: it builds an
 * AdjustColorBalanceAction from the four curves, records it in history and hands the result back
 * on the main thread. Cancel and back remove the panel and its header buttons, and isClickable
 * blocks input while an apply or close is under way.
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
import com.torvirex.Camly.ui.edit.view.adjust.curves.view.CurveEditorView;
import com.torvirex.Camly.ui.edit.view.adjust.curves.view.CurveModel;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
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
 * The view listens for its own clicks, bitmap loads, scroller and curve events, so every kind of
 * input comes back into this class.
 */
public class BalanceViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener,
        PercentScroller.Listener, CurveEditorView.OnCurveChangeListener {

    /**
     * Draws the preview into glSurfaceView and also supplies the source bitmap (getBitmapSrc) for
     * the final apply.
     */
    protected GPUImage gpuImage;
    private GLSurfaceView glSurfaceView;
    private CurveEditorView curveEditor;
    /**
     * Created lazily on the first curve change or compare release. The one instance is reused, so
     * each setFilter call carries the latest points for every channel.
     */
    private GPUImageToneCurveFilter filter;
    private View cancelView;
    private View applayView;
    private ImageView rgbView;
    private View redView;
    private View greenView;
    private View blueView;

    /**
     * False while closing or applying. onClick and the compare button ignore input while it is
     * false.
     */
    private boolean isClickable = true;
    private EditActivity activity;
    private View sizeCenterView;
    private LinearLayout subPanelView;
    private View toolbarView;
    private ImageView gridView;
    private ImageView originalView;
    /**
     * Shared helper built in init. Its applyWithoutCache hook runs applayStandart, and onApplay
     * and onApplayFinished forward to it.
     */
    private CachedGlApply cachedGlApply;
    private ShopNotifyControllerOnlyPro shopController;

    /**
     * One curve model per State. The rgb model feeds the composite curve of the filter, and the
     * others feed their own channel.
     */
    private CurveModel percentageRgb = new CurveModel();
    private CurveModel percentageRed = new CurveModel();
    private CurveModel percentageGreen = new CurveModel();
    private CurveModel percentageBlue = new CurveModel();
    /**
     * Starts at rgb to match the selected rgb icon that init sets.
     */
    private State state = State.rgb;
    /**
     * Set by onCancel. The low-memory retry loop in applayStandart checks it to stop and drop its
     * result.
     */
    private boolean isCanceled = false;
    /**
     * Makes closeSmooth run only once, so repeated back or cancel presses return early.
     */
    private boolean isCloseInProcess = false;

    /**
     * Every constructor calls init, so the panel is wired the same way whether it is built in code
     * or inflated.
     */
    public BalanceViewFragment(Context context) {
        super(context);
        init();
    }

    public BalanceViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalanceViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Resets all channel buttons to their unselected look. The rgb button swaps its drawable to
     * the free icon, while the other three use the selected state.
     */
    private void clearColors() {
        rgbView.setImageResource( R.drawable.edit_tool_lights_balance_rgb_free);
        redView.setSelected(false);
        greenView.setSelected(false);
        blueView.setSelected(false);
    }

    /**
     * Both the apply paths and closeSmooth finish through this method, so the panel is torn down
     * the same way after an apply as after a cancel.
     */
    private void close() {
        onCancel();
    }

    /**
     * Closes through a throwaway CachedGlApply built with false instead of the shared one. Its
     * applyWithoutCache hook removes the panel and then finishes the helper, and showWaiter is
     * overridden with an empty body.
     */
    private void closeSmooth() {
        if (isCloseInProcess) {
            return;
        }
        isCloseInProcess = true;
        isClickable = false;

        new CachedGlApply(gpuImage, glSurfaceView, (ImageView)findViewById(R.id.cache_gl_view), false) {
            @Override
            protected void applyWithoutCache() {
                BalanceViewFragment.this.close();
               onApplyFinished();
            }

            @Override
            protected void showWaiter() {

            }

        }.onApplay();
    }

    /**
     * Copies the model's getCurveLinePoints255 list, in order, into the array form that the tone
     * curve filter and AdjustColorBalanceAction take.
     */
    private PointF[] getDotsPercentage(CurveModel model) {
        List<PointF> points = model.getCurveLinePoints255();
        return points.toArray(new PointF[points.size()]);
    }

    /**
     * Returns (1 - 2.55f) / 2. For example, f = 0 gives 0.5, and f = 100 gives (1 - 255) / 2 =
     * -127.
     */
    private double getProgressByPercentage(float f) {
        return (-f * 2.55f + 1d) / 2d;
    }

    /**
     * Both buttons are inflated into the activity's header, which lies outside this view, so
     * onCancel has to remove them from the header explicitly.
     */
    private void initGridSwitcher(EditActivity editActivity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, editActivity.getHeaderLayout());

        gridView = (ImageView) editActivity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, editActivity.getHeaderLayout());

        originalView = (ImageView) editActivity.getHeaderLayout().findViewById(R.id.curves_original);

        originalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isClickable) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    gpuImage.setFilter(new GPUImageFilter());
                    gpuImage.requestRender();
                    curveEditor.setVisibility(View.GONE);
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    curveEditor.updateSectionsCount();
                    updatePercentage();
                }
                return true;
            }
        });
    }


    /**
     * Stops when checkForApply returns false. Otherwise it uses the delayed path if
     * GPUImage.needsGalaxyYHack() is true, or else the shared cache helper, whose
     * applyWithoutCache runs applayStandart.
     */
    private void onApplay() {
        if (!shopController.checkForApply(applayView)) {
            return;
        }

        if (GPUImage.needsGalaxyYHack()) {
            applayGalexy();
        } else {
            if (cachedGlApply != null) {
                cachedGlApply.onApplay();
            }
        }
    }

    /**
     * Called at the end of each apply outcome so the shared helper can finish. It does nothing if
     * the helper was never created.
     */
    private void onApplayFinished() {
        if (cachedGlApply == null) {
            return;
        }
        cachedGlApply.onApplyFinished();
    }

    /**
     * Blocks input and sets isCanceled first, so a running background apply sees the flag. The GL
     * image teardown and the removal from the parent run only while the panel still has a
     * ViewGroup parent, so a second call skips them. The header cleanup runs on every call.
     */
    private void onCancel() {
        isClickable = false;
        isCanceled = true;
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

        if (shopController != null) {
            shopController.hide();
        }
    }

    /**
     * Cycles the editor's grid density and then takes the header icon from the editor, so the icon
     * always matches the editor.
     */
    private void switchGreed() {
        curveEditor.switchSectionsCount();
        gridView.setImageResource(curveEditor.getIconResId());
    }

    /**
     * Creates the filter if needed and loads the editor's current model into the selected channel.
     * It then sets the filter again, which redraws the preview after the compare button had
     * replaced the filter.
     */
    private void updatePercentage() {
        if (filter == null) {
            filter = new GPUImageToneCurveFilter();
        }

        updatePercentage(curveEditor.getModel());
        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    /**
     * Covers the preview with a black view, resizes the surface to the bitmap's pixel size with
     * zero margins, and blocks input. After 500 ms it reloads the bitmap so GPUImage renders at
     * that size. After 1000 ms it runs applayStandart, restores the saved width and height, and
     * removes the cover.
     */
    public void applayGalexy() {

        final View v = new View(getContext());
        v.setBackgroundColor(Color.BLACK);
        final FrameLayout container = (FrameLayout) findViewById(R.id.size_center);
        container.addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
         final Bitmap bitmap = activity.getBitmap();
        final LayoutParams lp = (LayoutParams) glSurfaceView.getLayoutParams();
        // The size is saved before lp is overwritten so that the second runnable can restore it.
        final int width = lp.width, height = lp.height;
        lp.width = bitmap.getWidth();
        lp.height = bitmap.getHeight();
        lp.topMargin = lp.bottomMargin = lp.rightMargin = lp.leftMargin = 0;
        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();
        isClickable = false;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gpuImage.setImage(activity.getBitmap());
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applayStandart();
                ViewGroup.LayoutParams lp = glSurfaceView.getLayoutParams();
                lp.width = width;
                lp.height = height;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();

                container.removeView(v);
            }
        }, 1000);

    }

    /**
     * Shows the waiter and then does the work on a new thread. Every UI change goes back through a
     * Handler on the main looper.
     */
    public void applayStandart() {

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves.Apply");

        activity.showWater();

        final Runnable applyRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    isClickable = false;

                    // The four curves are read once, at the start of the worker thread.
                    final PointF[] rgbPoints = getDotsPercentage(percentageRgb);
                    final PointF[] bluePoints = getDotsPercentage(percentageBlue);
                    final PointF[] greenPoints = getDotsPercentage(percentageGreen);
                    final PointF[] redPoints = getDotsPercentage(percentageRed);


                    final AdjustColorBalanceAction AdjustColorBalanceAction = new AdjustColorBalanceAction(rgbPoints, redPoints, greenPoints, bluePoints, getContext());
                    // If the result is null or recycled, the else branch keeps the panel open,
                    // hides the waiter and lets input through again.
                    final Bitmap bitmap = AdjustColorBalanceAction.apply(gpuImage.getBitmapSrc());

                    // The action is recorded in history only once the result bitmap is checked.

                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(AdjustColorBalanceAction);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // Sets the new bitmap first and hides the waiter, then closes the
                                // panel before finishing the cache helper.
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
                    // Low-memory fallback. It frees the image-loader and SVG caches and recycles
                    // the activity's bitmap, then reloads the picture from the activity's undo URL
                    // at shrinking sizes. Each reload is rendered with the filter currently set on
                    // gpuImage.
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    Utils.resycle(activity.getBitmap());
                    System.gc();

                    isClickable = false;

                    activity.showWater();

                    final DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();

                    Bitmap bitmap = null;
                    final int maxImages = 30;
                    // d runs from 6 to 29, so there are 24 attempts. With a max size of 2048, d =
                    // 6 asks for 10240 / 6 = 1706 pixels and d = 29 asks for 353.
                    for (int d = 6; d < maxImages; d++) {
                        // Recycles the previous attempt's bitmap, which is null on the first pass,
                        // before trying a smaller size.
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();
                        try {

                            // Fetches the activity again from the context in case the field is
                            // null.
                            if (activity == null) {
                                if (Utils.getEditActivity(getContext()) instanceof EditActivity)
                                    activity = Utils.getEditActivity(getContext());
                            }

                            String bitmapUri = activity.getUndoBitmapUrl();
                            int size = Utils.getImageMaxSize(getContext()) * 5 / d;
                            bitmap = ImageLoader.getInstance().loadImageSync(bitmapUri, new ImageSize(size, size), options);

                            // A cancel that arrives during the load discards the bitmap, asks the
                            // activity to reload its history, and ends the thread.
                            if (isCanceled) {
                                Utils.resycle(bitmap);
                                new Handler(Looper.getMainLooper()).post(() -> activity.updateHistory());
                                return;
                            }

                            if (bitmap != null && !bitmap.isRecycled()) {
                                // The result reflects the last preview filter. The loaded bitmap
                                // is recycled unless the call returned that same object.
                                final Bitmap copy = gpuImage.getBitmapWithFilterApplied(bitmap);
                                if (copy != bitmap && bitmap != null) {
                                    bitmap.recycle();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the main thread, because a cancel can
                                        // land between the post and its run.
                                        if (isCanceled) {
                                            activity.updateHistory();
                                            return;
                                        }
                                        // This action is built from the curve fields as they stand
                                        // now, on the main thread, not from the snapshot taken at
                                        // the start of the thread.
                                        activity.getHistory().addAction(new AdjustColorBalanceAction(getDotsPercentage(percentageRgb), getDotsPercentage(percentageRed), getDotsPercentage(percentageGreen), getDotsPercentage(percentageBlue), getContext()));
                                        activity.setBitmap(copy);
                                        isClickable = true;
                                        activity.hideWater();
                                        onApplayFinished();
                                        close();
                                    }
                                });

                                // Stops the loop after the first size that succeeds.
                                break;
                            }
                        } catch (OutOfMemoryError e2) {
                            // Running out of memory on one attempt clears the caches and lets the
                            // loop continue with a larger d, which means a smaller size.
                            e2.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable e2) {
                            // Any other error leaves the loop, reloads history and closes the
                            // panel without recording an action.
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
                            break;
                        }

                        // Every size failed. Reload the recycled picture, clear the waiter and allow
                        // input again, but leave the editor open.
                        if (d == maxImages - 1) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.updateHistory();
                                    activity.hideWater();
                                    onApplayFinished();
                                }
                            });
                        }

                    }
                } catch (Throwable e) {
                    // A failure outside the retry loop closes the panel without recording an
                    // action.
                    e.printStackTrace();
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

        // A plain thread that is not tied to the view's lifecycle, so cancelling relies on
        // isCanceled.
        new Thread(applyRunnable).start();


    }


    /**
     * Back on key-down starts closeSmooth and consumes the event. No key event is passed on to
     * super.
     */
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

    /**
     * Inflates the layout, finds the views, binds GPUImage to the surface with CENTER_INSIDE, and
     * registers this view as the listener.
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
        redView = findViewById(R.id.balance_red);
        greenView = findViewById(R.id.balance_green);
        blueView = findViewById(R.id.balance_blue);
        curveEditor = (CurveEditorView) findViewById(R.id.curve_editor);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheImageView = (ImageView) findViewById(R.id.cache_gl_view);

        // The shared helper, built with true. Its fallback is applayStandart.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheImageView, true) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };


        // Every child of the sub-panel gets this click listener. A child that matches no branch in
        // onClick does nothing.
        for (int b = 0; b < subPanelView.getChildCount(); b++) {
            subPanelView.getChildAt(b).setOnClickListener(this);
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

        // Marks rgb as selected so the icon matches the initial state.
        rgbView.setImageResource( R.drawable.edit_tool_lights_balance_rgb_select);
    }


    /**
     * Pushes the activity's bitmap into GPUImage once it has loaded, and hides the waiter that
     * show() put up when the bitmap was still null.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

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

        if (rgbView == v) {
            clearColors();
            rgbView.setImageResource( R.drawable.edit_tool_lights_balance_rgb_select);
            state = State.rgb;
            curveEditor.setModel(percentageRgb);
            curveEditor.invalidate();
        }

        if (redView == v) {
            clearColors();
            redView.setSelected(true);
            state = State.red;
            curveEditor.setModel(percentageRed);
            curveEditor.invalidate();
        }

        if (blueView == v) {
            clearColors();
            blueView.setSelected(true);
            state = State.blue;
            curveEditor.setModel(percentageBlue);
            curveEditor.invalidate();
        }

        if (greenView == v) {
            clearColors();
            greenView.setSelected(true);
            state = State.green;
            curveEditor.setModel(percentageGreen);
            curveEditor.invalidate();
        }

        if (gridView == v) {
            switchGreed();
        }
    }

    /**
     * Stores the model in the field for the current state and then writes all four channels,
     * composite included, to the filter. For example, editing red keeps green's earlier points in
     * the filter.
     */
    @Override
    public void onCurveChanged(CurveModel percentage) {
        if (filter == null) {
            filter = new GPUImageToneCurveFilter();
        }


        if (state == State.rgb) {
            percentageRgb = percentage;
        }

        if (state == State.red) {
            percentageRed = percentage;
        }

        if (state == State.green) {
            percentageGreen = percentage;
        }

        if (state == State.blue) {
            percentageBlue = percentage;
        }

        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
        filter.setRgbCompositeControlPoints(getDotsPercentage(percentageRgb));

        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    /**
     * Reloads the image into GPUImage whenever the bounds change, so the preview refits the new
     * size. This depends on show having set activity before the first layout.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            gpuImage.setImage(activity.getBitmap());
        }
    }

    /**
     * Rebuilds the preview from the editor only while input is blocked. When isClickable is true,
     * percent changes are ignored.
     */
    @Override
    public void onPercentChanged(double percent) {
        if (isClickable) {
            return;
        }
        updatePercentage();
    }

    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    /**
     * Consumes every touch that no child handled, so touches stop at this panel instead of
     * reaching the views beneath it.
     */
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
     * activity must be set before setBitmap and initGridSwitcher, because both use it. Back and
     * share are hidden here and restored by onCancel. Focus is requested so that dispatchKeyEvent
     * receives the back key.
     */
    public void show(EditActivity editActivity) {
        setActivity(editActivity);
        setBitmap(activity.getBitmap());
        editActivity.getCenterView().addView(this);
        editActivity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // A null bitmap means it is still loading. The waiter stays up until
        // onBitmapLoadedComplete hides it.
        if (editActivity.getBitmap() == null) {
            editActivity.showWater();
        }

        initGridSwitcher(editActivity);

        GoogleAnalyticsUtils.getInstance(editActivity).trackScreen("android.camly.ui.edit.Curves");

        // Created only here, which is why onCancel checks it for null.
        shopController = new ShopNotifyControllerOnlyPro();
        shopController.show(editActivity.getMainLayout());
    }

    /**
     * Устанавливает текущие значение для процентов
     *
     * @param percentageRgb
     */
    protected void updatePercentage(CurveModel percentageRgb) {
        // The argument is stored in the field for the selected color channel. With state rgb no
        // field changes.
        if (state == State.red) {
            percentageRed = percentageRgb;
        }
        if (state == State.green) {
            percentageGreen = percentageRgb;
        }

        if (state == State.blue) {
            percentageBlue = percentageRgb;
        }

        // Only the red, green and blue channels are written. The composite points already in the
        // filter are left as they are.
        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
    }

    /**
     * Which of the four curve models the editor is bound to.
     */
    private enum State {
        rgb, red, green, blue
    }
}
