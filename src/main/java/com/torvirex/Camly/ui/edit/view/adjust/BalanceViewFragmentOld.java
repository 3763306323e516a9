/*
 * Shows an editing panel for color balance: the picture is drawn on a GL surface through a tone
 * curve filter, and one slider sets a shift for whichever of the red, green or blue channels is
 * selected. Slider moves go through onPercentChanged and updatePercentage into three stored
 * channel values, and getDotsPercentage turns each value into two curve points for the live
 * filter. Applying runs on a worker thread, builds a color balance action from the same points,
 * renders the bitmap and posts the result, the history entry and the closing back to the main
 * thread. The flags isClickable, isCanceled and isCloseInProcess are shared by the UI handlers and
 * the worker; they block clicks while work runs and stop a late result from landing after cancel.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

/**
 * Acts as its own click listener for the toolbar and channel buttons, as the bitmap load listener
 * and as the slider listener, so every input path ends in methods of this one view.
 */
public class BalanceViewFragmentOld extends FrameLayout implements View.OnClickListener, IBitmapLoadListener,
        PercentScroller.Listener {
    /**
     * Set by setActivity from show, or looked up from the context in init and in the retry loop;
     * init dereferences it at once, so the context must lead to an EditActivity.
     */
    private EditActivity activity;

    protected GPUImage gpuImage;
    private GLSurfaceView glSurfaceView;
    private View cancelView;
    private View applayView;
    private View redView;
    private View greenView;
    private View blueView;
    private LinearLayout subPanelView;
    private View toolbarView;
    private View sizeCenterView;
    private ImageView showOriginalView;
    private HeaderLayoutController headerLayoutController;

    /**
     * Created lazily on the first slider update and then reused, so all three channel curves stay
     * on one filter object.
     */
    private GPUImageToneCurveFilter filter;
    /**
     * Cleared while applying or closing and set again only on the paths that leave the panel
     * usable; onClick ignores every button while it is false.
     */
    private boolean isClickable = true;

    private PercentScroller percentScroller;

    private CachedGlApply cachedGlApply;

    /**
     * Per channel shift, stored as the scroller percent mapped through updatePercentage; for a
     * percent from 0 to 1 it runs from about 0.392 down to about -0.392, and 0 means no change.
     */
    float percentageRed = 0.0f;
    float percentageGreen = 0.0f;
    float percentageBlue = 0.0f;

    /**
     * Selects which channel the slider currently edits; starts on red, matching the red button
     * selected at the end of init.
     */
    private State state = State.red;
    /**
     * Set only by onCancel and read by the apply worker, so a result that finishes after cancel is
     * dropped and the history is refreshed instead.
     */
    private boolean isCanceled = false;
    /**
     * Once set it stays set, so a second back press or cancel click returns at once.
     */
    private boolean isCloseInProcess = false;

    public BalanceViewFragmentOld(Context context) {
        super(context);
        init();
    }

    public BalanceViewFragmentOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalanceViewFragmentOld(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Deselects all three channel buttons so that the caller can then select exactly one.
     */
    private void clearColors() {
        redView.setSelected(false);
        greenView.setSelected(false);
        blueView.setSelected(false);
    }

    /**
     * Consumes every touch that reaches the panel itself, so touches do not fall through to the
     * editor views underneath.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void close() {
        onCancel();
    }

    /**
     * Wraps the close in a CachedGlApply whose applyWithoutCache runs close and then its own
     * onApplyFinished; showWaiter is overridden empty so no waiter is shown while closing.
     */
    private void closeSmooth() {
        if (isCloseInProcess) return;
        isCloseInProcess = true;
        isClickable = false;
        CachedGlApply closeApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {
            @Override
            protected void applyWithoutCache() {
                BalanceViewFragmentOld.this.close();
                onApplyFinished();
            }

            @Override
            protected void showWaiter() {
            }
        };
        closeApply.onApplay();
    }

    /**
     * Builds the two end points of one channel curve from a shift. A negative shift lifts the low
     * end: -0.392 gives (0, 0.392) and (1, 1). A positive shift lowers the high end: 0.392 gives
     * (0, 0) and (1, 0.608). Zero keeps the identity line (0, 0) to (1, 1).
     */
    private PointF[] getDotsPercentage(float percent) {
        PointF p0 = new PointF(0, 0);
        PointF p1 = new PointF(1, 1);

        if (percent < 0) p0.set(0, Math.abs(percent));
        else p1.set(1, 1 - Math.abs(percent));

        return new PointF[]{p0, p1};
    }

    /**
     * Inverse of the mapping in updatePercentage, used to put the slider back where a channel was
     * left. For 0.392: 0.392 * 2.55 is about 1, negated to -1, plus 1 is 0, halved is 0. For 0 it
     * gives 0.5, the slider centre.
     */
    private double getProgressByPercentage(float percent) {
        double progress = (percent * 2.55f) * -1;
        progress++;
        progress = progress / 2;
        return progress;
    }

    /**
     * Devices that need the Galaxy Y workaround take the delayed resize path; the others go
     * through cachedGlApply, whose applyWithoutCache calls applayStandart.
     */
    private void onApplay() {
        if (GPUImage.needsGalaxyYHack()) {
            applayGalexy();
        } else {
            if (cachedGlApply != null) cachedGlApply.onApplay();
        }
    }

    private void onApplayFinished() {
        if (cachedGlApply == null) return;
        cachedGlApply.onApplyFinished();
    }

    /**
     * Sets isCanceled before anything else so a running apply worker sees it on its next check.
     * The GL image is deleted and the view removed only when the parent is a ViewGroup; the header
     * controller from show is used unconditionally, so show must have run first.
     */
    private void onCancel() {
        isClickable = false;
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            gpuImage.deleteImage();

            glSurfaceView.setVisibility(GONE);
            sizeCenterView.setVisibility(GONE);


            ((ViewGroup) getParent()).removeView(this);
        }
        headerLayoutController.removeFromHeaderLayout();
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        // A failure while removing the header button is printed and ignored so the rest of the
        // close is not affected.
        try {
            activity.getHeaderLayout().removeView(showOriginalView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the scroller percent to a channel shift: percent 0.5 gives 0, percent 0 gives (0 * 2 -
     * 1) * -1 = 1 then about 0.392, and percent 1 gives about -0.392. The filter is then reset on
     * gpuImage and a render requested so the change shows at once.
     */
    private void updatePercentage() {
        double perc = percentScroller.getPercent();
        perc *= 2d;
        perc--;
        perc *= -1;
        perc *= 0.3921568691730499d; // 100 / 255

        float percensage = (float) perc;

        if (filter == null) filter = new GPUImageToneCurveFilter();

        updatePercentage(percensage);

        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    /**
     * Shrinks the GL view to the bitmap's own size under a black cover, sets the image after 500
     * ms, then after 1000 ms runs the normal apply, restores the saved width and height and
     * removes the cover. Clicks stay blocked from the start of this sequence.
     */
    public void applayGalexy() {
        final View backgroundBlackView = new View(getContext());
        backgroundBlackView.setBackgroundColor(Color.BLACK);
        // This local view shadows the field of the same name; it is cast to FrameLayout so the
        // cover can be added and later removed from it.
        final FrameLayout sizeCenterView = (FrameLayout) findViewById(R.id.size_center);
        sizeCenterView.addView(backgroundBlackView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final Bitmap bitmap = activity.getBitmap();

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();

        final int height = params.height;
        final int width = params.width;

        params.height = bitmap.getHeight();
        params.width = bitmap.getWidth();
        params.topMargin = 0;
        params.bottomMargin = 0;
        params.rightMargin = 0;
        params.leftMargin = 0;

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

                ViewGroup.LayoutParams params = glSurfaceView.getLayoutParams();
                params.height = height;
                params.width = width;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();

                sizeCenterView.removeView(backgroundBlackView);
            }
        }, 1000);
    }

    /**
     * Runs the apply on a new thread because reading and rendering the full bitmap is slow; every
     * change to views or to the activity is posted to the main looper.
     */
    public void applayStandart() {
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.ColorBalance.Apply");

        activity.showWater();

        Runnable applayRunnable = new Runnable() {
            @Override
            public void run() {
                try {

                    isClickable = false;

                    // The points are built from the stored values, not from the slider, so every
                    // channel keeps its own shift even though only one is on screen.
                    PointF[] b = getDotsPercentage(percentageBlue);
                    PointF[] g = getDotsPercentage(percentageGreen);
                    PointF[] r = getDotsPercentage(percentageRed);

                    // Applies the same curve points used for the preview to the bitmap source held
                    // by gpuImage.
                    AdjustColorBalanceAction action = new AdjustColorBalanceAction(null, r, g, b, getContext());
                    Bitmap btm = action.apply(gpuImage.getBitmapSrc());
                    // The action is added to the history only after the result is checked.

                    if (btm != null && !btm.isRecycled()) {
                        activity.getHistory().addAction(action);
                        final Bitmap bitmap = btm;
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

                    isClickable = false;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.showWater();
                        }
                    });

                    Bitmap sourceBitmap = null;
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();
                    // retry from the undo image with a decreasing size until it fits into memory
                    for (int i = 6; i < 30; i++) {
                        Utils.resycle(sourceBitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity)
                                activity = Utils.getEditActivity(getContext());

                            String url = activity.getUndoBitmapUrl();
                            int maxSize = Utils.getImageMaxSize(getContext());
                            // Integer target edge for the load: with a maximum size of 2048, i = 6
                            // asks for 1706 pixels and i = 29 for 353, so each pass asks for less
                            // memory.
                            int sample = maxSize * 5 / i;

                            sourceBitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(sample, sample), options);

                            // Checked right after the slow load so a cancel during loading drops
                            // the picture and only refreshes the history.
                            if(isCanceled) {
                                Utils.resycle(sourceBitmap);
                                new Handler(Looper.getMainLooper()).post(() -> activity.updateHistory());
                                return;
                            }

                            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                                // The retry renders with the filter already set on gpuImage; the
                                // source is recycled only if the library returned a different
                                // bitmap, so the result is never recycled here.
                                final Bitmap bitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
                                if (bitmap != sourceBitmap && sourceBitmap != null)
                                    sourceBitmap.recycle();

                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the main thread because the cancel can
                                        // happen between posting and running this task.
                                        if(isCanceled) {
                                            activity.updateHistory();
                                            return;
                                        }
                                        // The history entry is rebuilt from the stored channel
                                        // values so it matches the filter used for the rendered
                                        // bitmap.
                                        activity.getHistory().addAction(new AdjustColorBalanceAction(null, getDotsPercentage(percentageRed), getDotsPercentage(percentageGreen), getDotsPercentage(percentageBlue), getContext()));
                                        activity.setBitmap(bitmap);
                                        isClickable = true;
                                        activity.hideWater();
                                        close();
                                        onApplayFinished();
                                    }
                                });
                                return;
                            }
                        } catch (OutOfMemoryError e1) {
                            e1.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable e1) {
                            Handler mainHandler2 = new Handler(Looper.getMainLooper());
                            mainHandler2.post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.updateHistory();
                                    activity.hideWater();
                                    close();
                                    onApplayFinished();
                                }
                            });
                            return;
                        }
                    }
                    // Every size failed. The recycled picture is reloaded, and the panel stays open
                    // and becomes clickable again so the user can retry or cancel.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.updateHistory();
                            activity.hideWater();
                            onApplayFinished();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();
                            close();
                            onApplayFinished();
                        }
                    });
                }
            }
        };

        Thread applayThread = new Thread(applayRunnable);
        applayThread.start();
    }

    /**
     * A back key press closes through closeSmooth; every other key returns false without calling
     * super, so child views get no key events through this method.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeSmooth();
            return true;
        }
        return false;
    }

    public PercentScroller getSeekBar() {
        return percentScroller;
    }

    /**
     * Called from every constructor. It inflates the layout, wires GPUImage to the surface,
     * registers all click listeners and centres the slider at 0.5, which maps to a zero shift.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_lights_balance_old, this);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);

        subPanelView = (LinearLayout) findViewById(R.id.toolbar_subpanel);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        sizeCenterView = findViewById(R.id.size_center);
        redView = findViewById(R.id.balance_red);
        greenView = findViewById(R.id.balance_green);
        blueView = findViewById(R.id.balance_blue);


        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheGlView = (ImageView) findViewById(R.id.cache_gl_view);
        // The cache view given here is the same one that closeSmooth passes to its own
        // CachedGlApply.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlView, true) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };

        // The subpanel children are wired as well as the buttons looked up by id; onClick handles
        // only the views it compares against.
        for (int i = 0; i < subPanelView.getChildCount(); i++)
            subPanelView.getChildAt(i).setOnClickListener(this);
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        redView.setOnClickListener(this);
        greenView.setOnClickListener(this);
        blueView.setOnClickListener(this);


        Animation upAnim = AnimationUtils.loadAnimation(getContext(), R.anim.up);
        toolbarView.startAnimation(upAnim);

        percentScroller.setListener(this);
        // Setting the percent here may call onPercentChanged before an image is set;
        // updatePercentage then creates the filter on first use.
        percentScroller.setPercent(0.5);

        // shows the original image while pressed, restores the filter on release
        final OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    gpuImage.setFilter(new GPUImageFilter());
                    gpuImage.requestRender();
                }

                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    onPercentChanged(percentScroller.getPercent());
                }

                return true;
            }
        };

        glSurfaceView.setOnTouchListener(onTouchListener);

        if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity)
            activity = Utils.getEditActivity(getContext());

        // The show-original button is inflated into the activity's header, outside this view, so
        // onCancel has to remove it from there.
        ViewGroup headerLayout = activity.getHeaderLayout();
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_original, headerLayout);
        this.showOriginalView = (ImageView) headerLayout.findViewById(R.id.curves_sections);
        showOriginalView.setOnTouchListener(onTouchListener);
        redView.setSelected(true);
    }

    /**
     * After the normal measure, the GL view and its cache image are measured again to fit the
     * bitmap inside the GL area with its aspect ratio kept. With a 1080 by 1500 area and a 2000 by
     * 1000 bitmap, the width from height is 3000, clamped to 1080, and the height from width is
     * 540, so both views get 1080 by 540.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            Bitmap bitmap = gpuImage.getBitmapSrc();

            int glWidth = glSurfaceView.getMeasuredWidth();
            int glHeight = glSurfaceView.getMeasuredHeight();

            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();

            int wdth = (int) (glHeight * 1.0d / bmHeight * bmWidth);

            int height = ((int) (glWidth * 1.0d / bmWidth * bmHeight));

            if (height > glHeight) height = glHeight;

            if (wdth > glWidth) wdth = glWidth;

            final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(wdth, MeasureSpec.EXACTLY);
            final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            // Measuring errors are printed and ignored so layout can go on with the first
            // measurement.
            try {
                findViewById(R.id.gl_surface_view).measure(widthMeasureSpec, heightMeasureSpec);
                findViewById(R.id.cache_gl_view).measure(widthMeasureSpec, heightMeasureSpec);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when the activity's bitmap has finished loading; it puts that bitmap into the preview
     * and hides the waiter that show displays when no bitmap exists yet.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Every click is ignored while isClickable is false. A channel click selects only that button,
     * switches state and moves the slider to the stored value for that channel through
     * getProgressByPercentage.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable) return;

        if (applayView == v) onApplay();
        if (cancelView == v) closeSmooth();

        if (redView == v) {
            clearColors();
            redView.setSelected(true);
            state = State.red;
            percentScroller.setPercent(getProgressByPercentage(percentageRed));
        }
        if (blueView == v) {
            clearColors();
            blueView.setSelected(true);
            state = State.blue;
            percentScroller.setPercent(getProgressByPercentage(percentageBlue));
        }
        if (greenView == v) {
            clearColors();
            greenView.setSelected(true);
            state = State.green;
            percentScroller.setPercent(getProgressByPercentage(percentageGreen));
        }
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    /**
     * Only a layout whose bounds changed reloads the activity's bitmap into gpuImage, so an
     * unchanged layout pass does not restart rendering.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            gpuImage.setImage(activity.getBitmap());
        }
    }

    /**
     * The passed value is not used; updatePercentage reads the percent again from the scroller.
     */
    @Override
    public void onPercentChanged(double percent) {
        updatePercentage();
    }

    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the picture that gpuImage renders; measureChildWithMargins uses its size on the
     * next measure.
     */
    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * Must run before the panel can close, because it creates the header controller that onCancel
     * uses. The activity is set before the bitmap is read, and focus is requested so that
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

        if (activity.getBitmap() == null)
            activity.showWater();

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.ColorBalance");

        headerLayoutController = new HeaderLayoutController(activity);
    }

    /**
     * Stores the value only in the channel picked by state, then resets all three curves so the
     * filter always holds the current shift of every channel.
     */
    protected void updatePercentage(float value) {
        if (state == State.red) percentageRed = value;
        if (state == State.green) percentageGreen = value;
        if (state == State.blue) percentageBlue = value;

        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
    }

    /**
     * Channel that the single slider is editing.
     */
    private enum State {
        red, green, blue;
    }
}
