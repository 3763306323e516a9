/*
 * Shows a full-screen preview of one filter on the edit activity's bitmap, rendered by GPUImage
 * into a GLSurfaceView and blended with the unfiltered bitmap through a percent slider, and
 * commits it to the edit history on apply. show() registers with EventBus and borrows the filter
 * panel's RecyclerView and PacksAdapter from the filter screen. It then calls showFilter, and
 * applayFilter builds a filter group that ends in an alpha blend. Touches on the GL view drive pan
 * and zoom through motionMatrix, a long-press preview of the original, and horizontal flings that
 * step through the adapter's items. Apply goes through CachedGlApply to onApplayOld, which runs a
 * FilterAction on a worker thread and posts the result back to the main thread. Closing via
 * closeSmooth and onCancel returns the borrowed panel, clears the adapter callbacks and
 * unregisters from EventBus, undoing what show did.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction;
import com.torvirex.Camly.ui.edit.view.adjust.MatrixStateSaver;
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController;
import com.torvirex.Camly.ui.edit.view.adjust.paint.MatrixControllerBaseLight;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.DiffusionTensorViewFragment;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyController;
import com.torvirex.Camly.ui.edit.view.filter.historyToFilter.FitersPackExporter;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.FavoriteFiltersUpdate;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.PacksAdapter;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentFilter;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentPack;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewDarkness;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Overlay view that is usable only after show(), because activity, adapter, recyclerView,
 * shopNotifyController and the borrowed panel are all null until then. It listens to its own
 * buttons, the shop notification bar and the percent slider.
 */
public class FilterApplayViewFragment extends FrameLayout implements View.OnClickListener, ShopNotifyController.OnShopNotifyClickListener, PercentScroller.Listener {

    public static final String TAG = "FilterApplayViewFragment";

    /**
     * Filter currently previewed, set by show and applayFilter. Fling navigation, apply, export,
     * favorite and purchase handling all read it, and most of them dereference its filterPack
     * without a null check.
     */
    protected Filter lastFilter;

    protected GLSurfaceView glSurfaceView;

    private View scrollerLayout;
    protected View applayView;
    protected ShopNotifyController shopNotifyController;
    /**
     * Created in init so that a non-cached apply runs onApplayOld. onApplayFinished tells it that
     * an apply attempt has ended, whether it succeeded or not.
     */
    private CachedGlApply cachedGlApply;

    /**
     * Panel taken from the filter screen in show. Its former parent is kept in the next field so
     * that onCancel can put it back at the bottom of that parent.
     */
    private View toolbarSubPanelFilter;
    private ViewGroup toolbarSubPanelFilterParent;

    /**
     * Last member of the preview group, with the activity bitmap as its second input. Its mix is 1
     * - percent, so a slider at 1 gives mix 0 and the filtered output is left as is, and a slider
     * at 0.25 gives mix 0.75.
     */
    private GPUImageAlphaBlendFilter alphaBlendFilter;

    protected GPUImage gpuImage;
    protected EditActivity activity;
    private TextView toolNameView;
    protected LinearLayout subPanelView;
    private View cancelView;
    private View exportPackView;
    private View filterRotateLayout, filterRotate, filterFlipVertical, filterFlipHorizontal;
    private View sizeCenterView;
    private TextView filterHeaderTitleView;
    private View editFilterFavoriteView;
    private View toolbarView;
    /**
     * Created in show and removed from the header layout in onCancel, which is why onCancel checks
     * it for null.
     */
    private HeaderLayoutController headerLayoutController;

    private RecyclerView recyclerView;
    private PacksAdapter adapter;
    /**
     * Created in init before gpuImage exists. The touch listener recreates it if it is null, and
     * it is shared with matrixStateSaver.
     */
    private MatrixControllerBaseLight matrixController;
    private String url;
    /**
     * Built at the end of init over the same matrixController, gpuImage and motionMatrix objects,
     * so the scale it saves or restores is the one the touch code edits.
     */
    private MatrixStateSaver matrixStateSaver;
    /**
     * Pan and zoom transform set by touches. It is mapped onto GPUImageRenderer.CUBE to produce
     * the renderer's quad vertices. An unscaled matrix has mapRadius(1) == 1, and onFling uses
     * that as the test for an unzoomed image.
     */
    private Matrix motionMatrix = new Matrix();

    /**
     * Gates onClick. It is cleared while closing or applying and set back to true only when an
     * apply fails.
     */
    protected boolean isClickable = true;
    /**
     * Blend-strength slider set up in init as 10 steps starting from zero. Its percent feeds both
     * the preview blend and FilterAction.
     */
    private PercentScroller percentScroller;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    /**
     * 50 dp square thumbnail built from the centre of the bitmap in setBitmap.
     */
    private Bitmap smallBitmap;
    private boolean isCanceled = false;

    /**
     * Each of the three standard view constructors runs init once after the FrameLayout is built.
     */
    public FilterApplayViewFragment(Context context) {
        super(context);
        init();
    }

    public FilterApplayViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterApplayViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Drives pan and zoom. Each event is passed to matrixController after its bitmap and view
     * sizes are refreshed, because either may have changed since the last event. The resulting
     * motionMatrix is then applied to the GL quad.
     */
    public View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        private int oldVisibility = View.VISIBLE;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            // Lazily recreates the controller if it is null, and binds it to the shared
            // motionMatrix on every event.
            if (matrixController == null)
                matrixController = createMatrixControllerBaseLight();

            matrixController.setMatrix(motionMatrix);
            matrixController.setBitmapSize(gpuImage.getBitmapSrc());
            matrixController.setViewSize(glSurfaceView);
            matrixController.onTouchEvent(motionEvent);

            // Maps the constant CUBE vertices into the renderer's own cube array, so each event
            // starts from the untransformed quad and transforms never pile up.
            motionMatrix.mapPoints(gpuImage.getRenderer().getCube(), GPUImageRenderer.CUBE);
            gpuImage.requestRender();

            return true;
        }

    };

    /**
     * Consumes every touch that reaches this overlay, so nothing behind it reacts while the
     * preview is open.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return true;
    }

    /**
     * On the back key's down event the view closes smoothly, as the cancel button does. Any other
     * key returns false without going to child views. show() requests focus so that this method
     * receives the back key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeSmooth();
            return true;
        }
        return false;
    }

    private void closeSmooth() {
        closeSmooth(null);
    }

    /**
     * Guard against closing twice. Once it is set, it stays set for this instance.
     */
    private boolean isCloseInProcess = false;

    /**
     * Runs a one-off CachedGlApply with its cache flag off and an empty waiter. Its
     * applyWithoutCache closes the view, signals that the apply has finished, and only then runs
     * runnableClose. As a result, a follow-up screen opened by the runnable appears after this
     * view has been removed.
     */
    private void closeSmooth(Runnable runnableClose) {
        if (isCloseInProcess)
            return;

        isCloseInProcess = true;
        isClickable = false;
        CachedGlApply apply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {
            @Override
            protected void applyWithoutCache() {
                close();
                onApplyFinished();
                if (runnableClose != null)
                    runnableClose.run();
            }

            @Override
            protected void showWaiter() {
            }
        };
        apply.onApplay();
    }

    /**
     * Subclass whose updateMatrix also re-maps the GL quad and re-renders. The null checks matter
     * because init creates this controller before gpuImage is assigned.
     */
    private MatrixControllerBaseLight createMatrixControllerBaseLight() {
        return new MatrixControllerBaseLight(getContext()){
            @Override
            public void updateMatrix() {
                super.updateMatrix();
                if (motionMatrix != null && gpuImage != null) {
                    motionMatrix.mapPoints(gpuImage.getRenderer().getCube(), GPUImageRenderer.CUBE);
                    gpuImage.requestRender();
                }
            }
        };
    }

    /**
     * Always true, so the matrix save and restore steps below always run.
     */
    private boolean isSaveMatrixSupport() {
        return true;
    }

    /**
     * Called first in onCancel, while the GPUImage still holds its image and before it is deleted.
     */
    private void setCloseGlScale() {
        if (!isSaveMatrixSupport())
            return;

        matrixStateSaver.setActivity(activity);
        matrixStateSaver.setCloseGlScale();
    }

    /**
     * Called at the end of show. A Throwable thrown here is caught and printed there.
     */
    private void setInitialGLScale(final EditActivity activity) throws Throwable {
        if (!isSaveMatrixSupport())
            return;

        matrixStateSaver.setActivity(activity);
        matrixStateSaver.setInitialGLScale();
    }

    /**
     * Reports the end of an apply attempt to the shared cachedGlApply, on the success, failure and
     * shop-redirect paths alike.
     */
    private void onApplayFinished() {
        cachedGlApply.onApplyFinished();
    }

    private GestureDetector gestureDetector;

    /**
     * Only flings do anything here. onScroll returns false, so drags are left to the matrix
     * controller that runs after the gesture detector on every event.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        private long startTime = 0;
        private double distanceToPoints(MotionEvent e1, MotionEvent e2) {
            return Math.sqrt(
                    (e1.getX() - e2.getX()) * (e1.getX() - e2.getX())
                  + (e1.getY() - e2.getY()) * (e1.getY() - e2.getY()));
        }

        private static final int STATE_NONE = 0;
        private static final int STATE_MOVE = 1;
        private static final int STATE_FLING = 2;
        private int state = STATE_NONE;

        @Override
        public boolean onDown(MotionEvent e) {
            state = STATE_NONE;
            startTime = System.currentTimeMillis();
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Once the image is zoomed, flings are swallowed so that panning a zoomed image cannot
            // switch filters. A pure translation keeps the radius at 1, so a panned but unzoomed
            // image still switches.
            if (motionMatrix.mapRadius(1) != 1) {
                return true;
            }

            // horizontal fling on an unzoomed image switches to the neighbouring filter
            if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 500) {
                // Needs a mostly horizontal fling faster than 500 px/s. The sign is reversed, so a
                // leftward fling with velocityX -800 gives +1 (next item) and a rightward one
                // gives -1 (previous item).
                scrollToNextFilter((int)Math.signum(-velocityX));
            }
            return true;
        }

        private void scrollToPreviousFilter() {
            scrollToNextFilter(-1);
        }

        private void scrollToNextFilter() {
            scrollToNextFilter(1);
        }

        // If lastFilter is missing from the adapter because its pack is collapsed, the pack is
        // expanded first. The new index is then read after 250 ms, giving the adapter time to hold
        // the expanded items. Any other index of -1 goes on from -1, so a step of +1 starts at
        // item 0 and a step of -1 stops.
        private void scrollToNextFilter(final int i) {
            int index = adapter.indexOf(lastFilter);
            if (index == -1 && lastFilter != null && lastFilter.filterPack != null && lastFilter.filterPack.collapsed) {
                adapter.switchCollapse(lastFilter.filterPack);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = adapter.indexOf(lastFilter);
                        scrollToNextFilter(index, i);
                    }
                }, 250);
            } else
                scrollToNextFilter(index, i);
        }

        // Walks from index in steps of i, recursing past items it cannot show, and stops quietly
        // at either end of the adapter. For example, with [PackA expanded, f1, f2, PackB
        // collapsed], stepping +1 from f2 at 2 reaches PackB at 3, expands it and shows its first
        // filter. Stepping -1 into a collapsed pack shows that pack's last filter instead. An
        // expanded pack header is skipped by the final recursive call.
        private void scrollToNextFilter(final int index, int i) {
            int nextIndex = index + i;
            if (nextIndex < 0)
                return;
            if (nextIndex >= adapter.getItemCount())
                return;

            final Object nextObject = adapter.getItemAt(nextIndex);
            if (nextObject instanceof Filter) {
                showFilter((Filter) nextObject);
                return;
            }
            if (nextObject instanceof FilterPack) {
                FilterPack filterPack = (FilterPack) nextObject;
                if (filterPack.collapsed) {
                    adapter.switchCollapse(filterPack);
                    List<Filter> filters = filterPack.getFilters();
                    if (filters != null && filters.size() > 0) {
                        int targetIndex = 0;
                        if (i <= 0)
                            targetIndex = filters.size() - 1;
                        showFilter(filters.get(targetIndex));
                    }
                    return;
                }
            }

            // A collapsed VincentPack is expanded, then this view closes and opens a
            // DiffusionTensorViewFragment on the pack's first or last filter. An empty pack is
            // only expanded and the walk stops.
            if (nextObject instanceof VincentPack) {
                VincentPack filterPack = (VincentPack) nextObject;
                if (filterPack.getCollapsed()) {
                    adapter.switchCollapse(filterPack);
                    final List<VincentFilter> filters = filterPack.getFilters();
                    if (filters != null && filters.size() > 0) {
                        int targetIndex = 0;
                        if (i <= 0)
                            targetIndex = filters.size() - 1;
                        final int finalTargetIndex = targetIndex;

                        closeSmooth(new Runnable() {
                            @Override
                            public void run() {
                                new DiffusionTensorViewFragment(activity).show(activity, filters.get(finalTargetIndex));
                            }
                        });
                    }
                    return;
                }
            }

            // A VincentFilter cannot be previewed here, so this view closes and hands that filter
            // to a DiffusionTensorViewFragment once the close has finished.
            if (nextObject instanceof VincentFilter) {
                closeSmooth(new Runnable() {
                    @Override
                    public void run() {
                        new DiffusionTensorViewFragment(activity).show(activity, (VincentFilter) nextObject);
                    }
                });
                return;
            }

            scrollToNextFilter(nextIndex, i);
        }
    };

    /**
     * A long press swaps in a plain GPUImageFilter to show the untouched image. The GL touch
     * listener puts lastFilter back when the finger lifts.
     */
    private LongClickListener longClickListener = new LongClickListener(getContext()) {
        @Override
        protected void onLongPress() {

            if (gpuImage == null) {
                return;
            }

            gpuImage.setFilter(new GPUImageFilter());
            gpuImage.requestRender();

        }
    };

    /**
     * Order matters: matrixController must exist before the layout is inflated and used, gpuImage
     * before cachedGlApply, and all three shared objects before matrixStateSaver is built at the
     * end.
     */
    protected void init() {
        matrixController = createMatrixControllerBaseLight();
        matrixController.setMatrix(motionMatrix);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_filter_applay, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);

        subPanelView = (LinearLayout) findViewById(R.id.toolbar_subpanel);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        toolNameView = (TextView) findViewById(R.id.tool_name);
        sizeCenterView = findViewById(R.id.size_center);
        filterRotate = findViewById(R.id.filter_rotate);
        filterFlipVertical = findViewById(R.id.filter_flip_vertical);
        filterFlipHorizontal = findViewById(R.id.filter_flip_horizontal);
        filterRotateLayout = findViewById(R.id.filter_rotate_layout);
        exportPackView = findViewById(R.id.edit_filter_export);
        filterHeaderTitleView = (TextView) findViewById(R.id.filter_header_title);
        editFilterFavoriteView = findViewById(R.id.edit_filter_favorite);
        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
        scrollerLayout = findViewById(R.id.scrollerID);

        ImageView cacheGlView = (ImageView) findViewById(R.id.cache_gl_view);

        filterRotate.setOnClickListener(this);
        filterFlipVertical.setOnClickListener(this);
        filterFlipHorizontal.setOnClickListener(this);

        exportPackView.setOnClickListener(this);
        editFilterFavoriteView.setOnClickListener(this);

        percentScroller.setListener(this);
        percentScroller.setFromZero(true);
        percentScroller.setCountItems(10);

        // The slider stays hidden until showFilter sees a filter with effects. INVISIBLE keeps its
        // layout space.
        scrollerLayout.setVisibility(View.INVISIBLE);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        // Flags the cached apply path as using the cache. The matrix-save flag comes from
        // isSaveMatrixSupport, which is always true.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlView, true, isSaveMatrixSupport()) {
            @Override
            protected void applyWithoutCache() {
                onApplayOld();
            }
        };

        // Every child of the sub panel reports to onClick, which ignores views it does not match.
        for (int i = 0; i < subPanelView.getChildCount(); i++) {
            subPanelView.getChildAt(i).setOnClickListener(this);
        }
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        subPanelView.setOnTouchListener(new SimpleOnTouchListener(true));
        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
        glSurfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gpuImage.setFilter(new GPUImageFilter());
                gpuImage.requestRender();
                clearFiltersBorders();
            }
        });

        gestureDetector = new GestureDetector(getContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(true);
        // Order per event: long-press tracking, restoring the filter on lift, fling detection,
        // then pan and zoom. The listener returns true, so the GL view consumes every event
        // itself.
        glSurfaceView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                longClickListener.onTouch(event);
                // restore the filter after the long-press preview of the original
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    // applayFilter always installs a GPUImageFilterGroup, so a non-group filter
                    // means the plain long-press preview is showing. Checking this avoids
                    // rebuilding the group on every lift.
                    if (!(gpuImage.getFilter() instanceof GPUImageFilterGroup))
                        applayFilter(lastFilter);
                }
                gestureDetector.onTouchEvent(event);

                originalTouchListener.onTouch(v, event);

                return true;
            }
        });

        // Hidden until showFilter finds a rotatable filter.
        filterRotateLayout.setVisibility(View.GONE);

        // The export button appears only when this setting flag is true. Otherwise it keeps its
        // layout visibility.
        if (InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
            exportPackView.setVisibility(View.VISIBLE);
        }

        matrixStateSaver = new MatrixStateSaver(matrixController, gpuImage, motionMatrix);
    }


    /**
     * Used both for cancel and after a successful apply. Both paths end in onCancel's teardown.
     */
    protected void close() {
        onCancel();
    }

    /**
     * Goes through cachedGlApply, which calls onApplayOld whenever it does not use its cache.
     */
    protected void onApplay() {
        cachedGlApply.onApplay();
    }

    /**
     * Shared press feedback for list items. It darkens the ImageViewDarkness with id imageView
     * inside the touched view to 0.4 while pressed and back to 0 on release. It returns false so
     * the view's own click handling still runs, and the view must contain that child.
     */
    public static final View.OnTouchListener hoverListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                setBg(0.4f, view);
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                setBg(0f, view);
            }
            return false;
        }

        private void setBg(float darkness, View view) {
            ((ImageViewDarkness) view.findViewById(R.id.imageView)).setDarkness(darkness);
        }
    };

    /**
     * Teardown that mirrors show. The closing GL scale is saved before the image is deleted, and
     * the view is detached only if it has a parent. The borrowed panel goes back to its remembered
     * parent at the bottom, and the adapter callbacks are cleared so that filter-screen clicks no
     * longer reach this view. The view then unregisters from EventBus, which matches the register
     * call in show.
     */
    private void onCancel() {
        setCloseGlScale();
        isCanceled = true;

        shopNotifyController.hide();
        isClickable = false;
        if (getParent() instanceof ViewGroup) {
            gpuImage.deleteImage();
            glSurfaceView.setVisibility(View.GONE);

            sizeCenterView.setVisibility(View.GONE);

            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
        if (headerLayoutController != null)
            headerLayoutController.removeFromHeaderLayout();
        // Detaches the panel from this sub panel and then from whatever parent it still has, so
        // that addView does not fail on an attached child.
        subPanelView.removeView(toolbarSubPanelFilter);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;
        Utils.removeFromParent(toolbarSubPanelFilter);
        toolbarSubPanelFilterParent.addView(toolbarSubPanelFilter, layoutParams);

        adapter.setOnFilterClickListener(null);
        adapter.setOnVincentFilterClickListener(null);

        adapter.deselectAll();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Expects a non-null filter, since isFavorite is read right away. The title joins pack and
     * filter names with a spaced em dash, so pack "Retro" with filter "Warm" gives "Retro — Warm",
     * and a nameless pack gives just "Warm".
     */
    protected void applayFilter(Filter filter) {
        lastFilter = filter;
        if (editFilterFavoriteView != null) {
            editFilterFavoriteView.setSelected(lastFilter.isFavorite);
        }

        if (filterHeaderTitleView != null) {
            String name = "";
            if (lastFilter != null) {
                if (lastFilter.filterPack != null && !TextUtils.isEmpty(lastFilter.filterPack.getName()))
                    name += lastFilter.filterPack.getName();
                if (!TextUtils.isEmpty(lastFilter.getName())) {
                    if (!TextUtils.isEmpty(name))
                        name += " " + '\u2014' + " ";
                    name += lastFilter.getName();
                }
            }
            filterHeaderTitleView.setText(name);
        }

        FilterApplayer filterApplayer = new FilterApplayer();
        ArrayList<GPUImageFilter> filters = new ArrayList<>();
        GPUImageFilter newFilter = filterApplayer.createGpuFilter(lastFilter, activity.getBitmap(), activity);
        // A group returned here is flattened into its members, so the alpha blend is appended at
        // the same level and blends the final filtered output.
        if (newFilter instanceof GPUImageFilterGroup)
            filters.addAll(((GPUImageFilterGroup) newFilter).getFilters());
        else
            filters.add(newFilter);

        alphaBlendFilter = new GPUImageAlphaBlendFilter();
        alphaBlendFilter.setBitmap(activity.getBitmap());
        // Uses the slider's current value, so rebuilding the filter after a rotate or flip keeps
        // the chosen strength, for example percent 0.6 giving mix 0.4.
        alphaBlendFilter.setMix(1f - (float) percentScroller.getPercent());
        filters.add(alphaBlendFilter);
        gpuImage.setFilter(new GPUImageFilterGroup(filters));
    }

    /**
     * Does nothing while isClickable is false. v is compared against every control in turn, and
     * export expects lastFilter to be set.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable)
            return;

        if (applayView == v) {
            onApplay();
        }

        if (exportPackView == v) {
            FilterPack filterPack = lastFilter.filterPack;
            FitersPackExporter exporter = new FitersPackExporter(getContext());
            exporter.export(filterPack);
        }

        if (editFilterFavoriteView == v) {
            // Flips the favorite flag on the filter itself, persists the whole pack, and refreshes
            // the adapter asynchronously. It is a no-op for a filter without a pack.
            if (lastFilter != null && lastFilter.filterPack != null) {
                boolean isFavorite = lastFilter.isFavorite;
                editFilterFavoriteView.setSelected(!isFavorite);
                lastFilter.isFavorite = !isFavorite;
                InitDI.Companion.injectSettingsApp().updateFilterPackExceptFreeField(lastFilter.filterPack);
                adapter.updatedFilterPacksAsync(true);
            }
        }

        if (cancelView == v) {
            closeSmooth();
        }

        // Rotate and both flips change lastFilter's layers in place, then rebuild the preview
        // group from them.
        if (filterRotate == v) {
            if (lastFilter != null) {
                lastFilter.rotateLayers();
                applayFilter(lastFilter);
            }
        }

        if (filterFlipHorizontal == v) {
            if (lastFilter != null) {
                lastFilter.flipLayers(true);
                applayFilter(lastFilter);
            }
        }

        if (filterFlipVertical == v) {
            if (lastFilter != null) {
                lastFilter.flipLayers(false);
                applayFilter(lastFilter);
            }
        }

    }

    /**
     * Without a subscription, share packs and try packs go to the shop controller, and the apply
     * attempt ends without touching the image. Otherwise the filter is applied off the main
     * thread, and on success the result replaces the activity bitmap and the view closes.
     */
    protected void onApplayOld() {

        if (!InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
            FilterPack filterPack = lastFilter.filterPack;
            if (filterPack.isForShare()) {
                shopNotifyController.shareInstagram(filterPack);
                activity.hideWater();
                onApplayFinished();
                return;
            }
            if (filterPack.isTryPack()) {
                shopNotifyController.buyPack(filterPack, filterPack.getSystemName(), applayView);
                activity.hideWater();
                onApplayFinished();
                return;
            }
        }

        isClickable = false;
        final FilterPack filterPack = lastFilter.filterPack;
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.filters." + filterPack.getName() + ".Apply");

        // The apply time is stored on the filter and persisted with its pack before the adapter
        // refresh, so the refreshed list sees it.
        lastFilter.lastApplyDate = System.currentTimeMillis();

        InitDI.Companion.injectSettingsApp().updateFilterPackExceptFreeField(filterPack);
        adapter.updatedFilterPacksAsync(true);

        activity.showWater();
        Runnable run = new Runnable() {
            public void run() {
                try {
                    // FilterAction receives the raw slider value. For example, 0.7 here goes with
                    // a preview alpha-blend mix of 0.3 for the same slider position.
                    float mix = (float) percentScroller.getPercent();
                    FilterAction filterAction = new FilterAction(lastFilter, mix, getContext());

                    filterAction.setTitle(filterPack.getName() + " \u2014 " + lastFilter.getName());
                    // The history icon is a file URI built from the locally stored cover file of
                    // the pack.
                    filterAction.setIcon("file://" + FilterStorage.getFilterFile(filterPack.getCoverUrl(), getContext()).getAbsolutePath());

                    final Bitmap bitmap = activity.getBitmap();

                    Bitmap source = bitmap;

                    // fall back through the other available sources of the source image
                    try {
                        // Each fallback is wrapped so that a failed cast or call simply moves on
                        // to the next source. The synchronous image load at the end is possible
                        // only because this runs on a worker thread.
                        if (source == null || source.isRecycled())
                            source = ((BitmapDrawable) activity.getFilterViewFragment().getImageView().getDrawable()).getBitmap();
                    } catch (Throwable e) {}
                    try {
                        if (source == null || source.isRecycled())
                            source = ((FastBitmapDrawable) activity.getFilterViewFragment().getImageView().getDrawable()).getBitmap();
                    } catch (Throwable e) {}
                    try {
                        if (source == null || source.isRecycled()) {
                            source = gpuImage.getBitmapSrc();
                        }
                    } catch (Throwable e) {}
                    try {
                        if (source == null || source.isRecycled()) {
                            String url = activity.getUndoBitmapUrl();
                            source = ImageLoader.getInstance().loadImageSync(url);
                        }
                    } catch (Throwable e) {}

                    // Any Throwable from the apply, including OutOfMemoryError, lands in the catch
                    // below.
                    final Bitmap result = filterAction.apply(source);

                    // The history entry is added on the worker thread, and only for a usable
                    // result, before the UI update is posted.
                    if (result != null && !result.isRecycled())
                        activity.getHistory().addAction(filterAction);
                    Handler uiHandler = new Handler(Looper.getMainLooper());

                    // Views and the activity bitmap are changed only on the main thread.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (result != null && !result.isRecycled()) {
                                activity.setBitmap(result);
                                activity.hideWater();
                                onApplayFinished();
                                close();
                            } else {
                                isClickable = true;
                                activity.hideWater();
                                onApplayFinished();
                                ImageLoader.getInstance().clearMemoryCache();
                                SvgHash.getInstance().getMap().clear();
                                System.gc();
                            }
                        }
                    });
                } catch (final Throwable e) {
                    // Logs through the app's handled-exception helper, then runs the same recovery
                    // as an unusable result.
                    HandledException.logHandledThrow("Filter apply failed with error\n" + e.getMessage() + "\n", e);

                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        public void run() {
                            isClickable = true;
                            activity.hideWater();
                            onApplayFinished();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        }
                    });
                }
            }
        };
        new Thread(run).start();
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setTitle(int textId) {
        toolNameView.setText(textId);
    }

    /**
     * Entry point. lastFilter is set even when the activity has no bitmap and the method returns
     * early. The activity and bitmap are set before the view is attached, because onLayout reads
     * the activity's bitmap. Focus is requested so that dispatchKeyEvent receives the back key.
     */
    public void show(final EditActivity editActivity, Filter filter) {
        lastFilter = filter;
        if (editActivity.getBitmap() == null)
            return;
        EventBus.getDefault().register(this);

        setActivity(editActivity);
        setBitmap(editActivity.getBitmap());
        editActivity.getCenterView().addView(this);
        editActivity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // The filter's pack must be non-null, since its name is read on the next line.
        final FilterPack filterPack = lastFilter.filterPack;
        toolNameView.setText(filterPack.getName());

        shopNotifyController = new ShopNotifyController();
        shopNotifyController.setOnShopNotifyClickListener(this);
        shopNotifyController.show(editActivity.getMainLayout());

        try {
            if (filterPack != null && !TextUtils.isEmpty(filterPack.getName())) {
                GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.filters." + filterPack.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        headerLayoutController = new HeaderLayoutController(editActivity);
        headerLayoutController.setHeaderLayout(findViewById(R.id.toolbar_header_panel));

        // borrow the filters panel from the filter screen while this view is shown
        toolbarSubPanelFilter = editActivity.getFilterViewFragment().getToolbarSubPanelFilter();
        toolbarSubPanelFilterParent = (ViewGroup) toolbarSubPanelFilter.getParent();
        toolbarSubPanelFilterParent.removeView(toolbarSubPanelFilter);
        Utils.removeFromParent(toolbarSubPanelFilter);
        subPanelView.addView(toolbarSubPanelFilter);
        recyclerView = (RecyclerView) toolbarSubPanelFilter.findViewById(R.id.filters_recycler_view);
        // The borrowed panel's RecyclerView must use a PacksAdapter. Its click callbacks are
        // replaced here and cleared again in onCancel.
        adapter = (PacksAdapter) recyclerView.getAdapter();
        adapter.setOnFilterClickListener(new Function1<Filter, Unit>() {
            @Override
            public Unit invoke(Filter filter) {
                showFilter(filter);
                return null;
            }
        });

        adapter.setOnVincentFilterClickListener(new Function1<VincentFilter, Unit>() {
            @Override
            public Unit invoke(final VincentFilter filter) {

                // Closes this view before opening the diffusion tensor screen, so the two never
                // overlap.
                closeSmooth(new Runnable() {
                    @Override
                    public void run() {
                        new DiffusionTensorViewFragment(getContext()).show(editActivity, filter);
                    }
                });

                return null;
            }
        });

        // lastFilter already equals filter at this point, so showFilter does not reset the slider.
        // setBitmap reset it to 1 just above.
        showFilter(filter);

        try {
            setInitialGLScale(editActivity);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets rotation before deciding whether to show the rotate controls. The slider goes back to
     * 1 only when switching to another filter, so re-selecting the same one keeps the chosen
     * strength.
     */
    protected void showFilter(Filter filter) {
        filter.setDefaultRotation();
        filterRotateLayout.setVisibility(filter.isRotatable() ? View.VISIBLE : View.GONE);

        clearFiltersBorders();

        adapter.deselectAll();
        adapter.selectItem(filter);
        if (lastFilter != filter) {
            percentScroller.setPercent(1f);
            onPercentChanged(1f);
        }
        scrollPanel(filter);
        applayFilter(filter);

        shopNotifyController.showDenay();

        // The strength slider is offered only for filters with at least one effect.
        if (filter.getEffects() != null && filter.getEffects().size()>0)
            scrollerLayout.setVisibility(VISIBLE);
        else
            scrollerLayout.setVisibility(INVISIBLE);

        // The shop bar is visible only for try packs. Its button text is the format string filled
        // with the pack's price, read through lastFilter, which applayFilter has just set to
        // filter.
        if (shopNotifyController != null && shopNotifyController.getBaseLayout() != null) {
            shopNotifyController.getBaseLayout().setVisibility(filter.filterPack.isTryPack() ? View.VISIBLE : View.GONE);
            shopNotifyController.setPromptText(activity.getString(R.string.edit_filters_buy_prompt));
            String formatButton = String.format(activity.getString(R.string.edit_filters_buy_button), lastFilter.filterPack.getPrice());
            shopNotifyController.setButtonText(formatButton);
        }
    }

    /**
     * Sends the bitmap to GPUImage and resets the slider to 1, giving blend mix 0. It then builds
     * the thumbnail. Every failure is printed and swallowed.
     */
    public void setBitmap(Bitmap bitmap) {
        try {
            gpuImage.setImage(bitmap);
            percentScroller.setPercent(1f);
            onPercentChanged(1f);

            // centered square crop scaled down to a small thumbnail
            int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = (bitmap.getWidth() - min)/2;
            int y = (bitmap.getHeight() - min)/2;
            if (x < 0) x = 0;
            if (y < 0) y = 0;
            if (x + min >= bitmap.getWidth())
                min = bitmap.getWidth() - x - 1;
            if (y + min >= bitmap.getHeight())
                min = bitmap.getHeight() - y - 1;

            Bitmap square;
            try {
                square = Bitmap.createBitmap(bitmap, x, y, min, min);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                ImageLoader.getInstance().getMemoryCache().clear();
                SvgHash.getInstance().getMap().clear();
                System.gc();
                square = Bitmap.createBitmap(bitmap, x, y, min, min);
            }
            min = (int) Utils.dpToPx(50, getContext());
            smallBitmap = Bitmap.createScaledBitmap(square, min, min, true);
            // The intermediate crop is recycled only if it is neither the result nor the source,
            // since the Bitmap factory methods can return the same object they were given.
            if (square != smallBitmap && square != bitmap)
                square.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-sends the activity's bitmap to GPUImage whenever the bounds change. This relies on
     * setActivity having run before the view is attached.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
            gpuImage.setImage(activity.getBitmap());
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * The adapter is null until show runs, hence the check.
     */
    private void clearFiltersBorders() {
        if (adapter != null)
            adapter.deselectAll();
    }

    /**
     * A filter inside a collapsed pack has index -1, which scrollToPosition ignores.
     */
    private void scrollPanel(Filter filter) {
        scrollToPosition(adapter.indexOf(filter));
    }

    private void scrollToPosition(int position) {
        if (position < 0 || position >= adapter.getItemCount())
            return;
        recyclerView.scrollToPosition(position);
    }

    /**
     * Rebuilds the preview when favorites change. It is delivered only between the register call
     * in show and the unregister in onCancel, and with EventBus's default thread mode it runs on
     * the posting thread.
     */
    @Subscribe
    public void favoriteFiltersUpdateEvent(FavoriteFiltersUpdate favoriteFiltersUpdate) {
        if (lastFilter != null)
            applayFilter(lastFilter);
    }

    /**
     * Slider callback. It changes the existing blend's mix in place instead of rebuilding the
     * group, so for example percent 0.4 sets mix 0.6. Before the first applayFilter it only
     * re-renders.
     */
    @Override
    public void onPercentChanged(double percent) {
        if (alphaBlendFilter != null)
            alphaBlendFilter.setMix(1f - (float) percent);
        gpuImage.requestRender();
    }

    /**
     * A purchased pack is flagged as no longer a try pack and persisted. If the pack is purchased
     * or a subscription is active, the broadcast is sent and the shop bar hidden. A pack without a
     * system name is ignored.
     */
    public void onPurchased() {
        FilterPack filterPack = lastFilter.filterPack;
        if (filterPack != null && !TextUtils.isEmpty(filterPack.getSystemName())) {
            if (new PurchaseManager(getContext()).isPurchased((filterPack.getSystemName()))) {
                filterPack.setTryPack(false);
                InitDI.Companion.injectSettingsApp().updateFilterPack(filterPack);
            }
            if (new PurchaseManager(getContext()).isPurchased((filterPack.getSystemName()))
                    || InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                getContext().sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
                shopNotifyController.hide();
            }
        }
    }

    /**
     * Same share-pack and try-pack routing as onApplayOld, without ending an apply attempt. Any
     * other pack does nothing.
     */
    @Override
    public void onShopNotifyClick() {
        FilterPack filterPack = lastFilter.filterPack;
        if (filterPack.isForShare()) {
            shopNotifyController.shareInstagram(filterPack);
            return;
        }
        if (filterPack.isTryPack()) {
            shopNotifyController.buyPack(filterPack, filterPack.getSystemName(), applayView);
            return;
        }
    }

    /**
     * Both slider touch callbacks defer to the interface defaults, and nothing here depends on
     * touch start or end.
     */
    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    /**
     * Slider value turned into an inverted 0–255 alpha, truncated. Percent 1 gives 0, percent 0.5
     * gives 127 (from 127.5), and percent 0 gives 255.
     */
    protected int getAlphaProgress() {
        return (int)((1.0 - percentScroller.getPercent()) * 255);
    }
}
