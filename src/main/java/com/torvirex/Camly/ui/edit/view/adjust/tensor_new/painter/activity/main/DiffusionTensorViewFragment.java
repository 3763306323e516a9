/*
 * An editing panel that repaints the current photo in a painted style: a DiffusionProcess draws
 * brush strokes frame by frame, and each frame is shown through a GPUImage filter group that
 * layers paper textures around it. show() borrows the filter strip from the activity's filter
 * panel and wires its clicks. Vincent styles restart the painting here, while ordinary filters
 * close this panel and open the filter-apply panel; onCancel() puts the strip back. Picking a
 * style calls setBrashParams, which rebuilds the filter group in onImageSetted and starts drawing;
 * the process's onReady unlocks the video and apply buttons, and applayStandart saves a
 * TensorAction and hands the result to the activity on a worker thread.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrashParams;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrushParamsItem;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionProcess;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.FavoriteFiltersUpdate;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.PacksAdapter;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentFilter;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentPack;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionBanner;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMultiplyBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DiffusionTensorViewFragment extends BasePercentViewFragment {
    /**
     * Fragment shader for the second pass. It divides the overlay's rgb by its alpha, with 0.0001
     * added so an alpha of 0 cannot divide by zero, then mixes the base toward the overlay by that
     * alpha and writes alpha 1. Example: overlay rgb 0.2 at alpha 0.5 becomes about 0.4, and the
     * output is base*0.5 + 0.4*0.5.
     */
    public static final String BLEND_FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
                    " varying highp vec2 textureCoordinate2;\n" +
                    "\n" +
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform sampler2D inputImageTexture2;\n" +
                    "\n" +
                    " void main()\n" +
                    " {\n" +
                    "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "   textureColor2.rgb=textureColor2.rgb/(textureColor2.a+0.0001);\n" +
                    "\n" +
                    "   gl_FragColor = vec4(mix(textureColor.rgb, textureColor2.rgb,  textureColor2.a), 1.0);\n" +
                    " }";

    /**
     * Fragment shader that ignores its first input and outputs the overlay texture unchanged. As
     * the first pass of the group, it replaces the photo with the paper bitmap set on filterPaper.
     */
    public static final String NO_BLEND_FRAGMENT_SHADER =
            "varying highp vec2 textureCoordinate;\n" +
                    " varying highp vec2 textureCoordinate2;\n" +
                    "\n" +
                    " uniform sampler2D inputImageTexture;\n" +
                    " uniform sampler2D inputImageTexture2;\n" +
                    "\n" +
                    " void main()\n" +
                    " {\n" +
                    "   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                    "\n" +
                    "   gl_FragColor = textureColor2;\n" +
                    " }";


    /**
     * Style shown most recently; null until showFilter runs. It is read by the analytics labels,
     * the favorite button, fling navigation and applayStandart.
     */
    private VincentFilter lastFilter;
    /**
     * Starts with the same values that showStyleOil builds, so onImageSetted can load paper
     * textures before any style has been picked.
     */
    private BrashParams brashParams = new BrashParams(
            new BrushParamsItem[]{
                    new BrushParamsItem(
                            new int[]{ R.drawable.brush5, R.drawable.brush8 },
                            new int[]{ R.drawable.brush5_s1, R.drawable.brush8_s },
                            1.0f,
                            1.0f,
                            20000,
                            0.0f
                    ),
                    new BrushParamsItem(
                            new int[]{ R.drawable.brush7 },
                            new int[]{ R.drawable.brush7_s },
                            1.0f,
                            0.5f,
                            15000,
                            0.1f
                    ),
                    new BrushParamsItem(
                            new int[]{ R.drawable.brush6 },
                            new int[]{ R.drawable.brush6_s },
                            1.0f,
                            0.25f,
                            15000,
                            0.2f
                    )
            },
            4
    );

    /**
     * Favorite toggle in this panel's layout; may be absent, so every use checks it for null.
     */
    private View editFilterFavoriteView;
    /**
     * Adapter of the borrowed strip's RecyclerView, set in show(). onCancel clears the click
     * listeners installed on it here.
     */
    private PacksAdapter adapter;
    private RecyclerView recyclerView;

    public DiffusionTensorViewFragment(Context context) {
        super(context);
    }

    public DiffusionTensorViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiffusionTensorViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaced on every onImageSetted call; the previous instance is cancelled first so two
     * processes do not both push frames into filterBlend.
     */
    private DiffusionProcess diffusionProcess;
    private View toolVideo;
    private View applayView;
    private SubscriptionBanner subscriptionBanner;

    /**
     * Container in this panel that hosts the borrowed filter strip while the panel is open.
     */
    private ViewGroup subPanelView;
    private View toolbarSubPanelFilter;
    /**
     * Original parent and visibility of the strip, recorded in show() so onCancel can put it back
     * as it was.
     */
    private ViewGroup toolbarSubPanelFilterParent;
    private int toolbarSubPanelFilterVisibility;
    private TextView filterHeaderTitleView;

    /**
     * Maps lastFilter's type to the label used in analytics event names. A null filter, an
     * unmatched type or an exception while reading the type all yield "OilPaint".
     */
    private String getSelectedStyle() {
        if (lastFilter == null) {
            return "OilPaint";
        }

        try {
            if (lastFilter.getType() == VincentFilter.Companion.getTYPE_1()) {
                return "OilPaint";
            }
            if (lastFilter.getType() == VincentFilter.Companion.getTYPE_2()) {
                return "Watercolor";
            }
            if (lastFilter.getType() == VincentFilter.Companion.getTYPE_3()) {
                return "Pastel";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "OilPaint";
    }

    @Override
    public String getScreenTitleForTrack() {
        // Prefix for the analytics events built elsewhere in this class, e.g. this value +
        // ".Watercolor.Apply".
        return "android.camly.ui.edit.Vincent";
    }

    /**
     * EventBus handler, registered in show() and unregistered in onCancel(). After favorites
     * change, it scrolls the strip back to lastFilter and reselects it, so the highlighted item
     * stays on the active style.
     */
    @Subscribe
    public void favoriteFiltersUpdateEvent(FavoriteFiltersUpdate event) {
        if (lastFilter != null) {
            scrollPanel(lastFilter);
            adapter.deselectAll();
            adapter.selectItem(lastFilter);
        }
    }

    /**
     * Turns horizontal flings on the image into stepping to the previous or next item in the
     * filter strip.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        private static final int STATE_NONE = 0;
        private static final int STATE_MOVE = 1;
        private static final int STATE_FLING = 2;

        private double distanceToPoints(MotionEvent e, MotionEvent e1) {
            return Math.sqrt((e.getX() - e1.getX()) * (e.getX() - e1.getX()) + (e.getY() - e1.getY()) * (e.getY() - e1.getY()));
        }

        long startTime = 0;

        int state = STATE_NONE;

        public boolean onDown(MotionEvent e) {
            state = STATE_NONE;
            startTime = System.currentTimeMillis();

            return super.onDown(e);
        }

        // Scrolls are not consumed, so only flings drive navigation.
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        private void scrollToPreviousFilter() {
            scrollToNextFilter(-1);
        }


        private void scrollToNextFilter() {
            scrollToNextFilter(1);
        }

        // Steps from lastFilter's position. If lastFilter is not in the list (-1) and the settings
        // mark the Vincent pack as collapsed, the loop keeps the last VincentPack found, expands
        // it and looks the index up again. If the index is still -1, a forward step starts at item
        // 0, and a backward step gives -1 and stops.
        private void scrollToNextFilter(int addIndex) {
            int pos = adapter.indexOf(lastFilter);

            boolean vincentIsCollapsed = InitDI.Companion.injectSettingsApp().getVincentIsCollapsed();
            if (pos == -1 && vincentIsCollapsed) {
                VincentPack pack = null;
                for (int n = 0; n < adapter.getItemCount(); n++) {
                    Object item = adapter.getItemAt(n);
                    if (item instanceof VincentPack) {
                        pack = (VincentPack)item;
                    }
                }

                if (pack != null) {
                    adapter.switchCollapse(pack);
                    pos = adapter.indexOf(lastFilter);
                }
            }

            scrollToNextFilter(pos, addIndex);
        }

        // Skips over items that are neither filters nor collapsed packs until one can be shown
        private void scrollToNextFilter(int position, int add) {
            // Bounds check. Example: 20 items, position 19, add 1 gives newPos 20, so nothing
            // happens.
            final int newPos = position + add;
            if (newPos < 0 || newPos >= adapter.getItemCount()) {
                return;
            }

            Object item = adapter.getItemAt(newPos);
            if (item instanceof VincentFilter) {
                showFilter((VincentFilter)item);
                return;
            }
            if (item instanceof VincentPack) {
                VincentPack pack = (VincentPack)item;
                // A collapsed Vincent pack is expanded and its edge filter shown: the last one
                // when moving backward (add ≤ 0), the first when moving forward. An expanded pack
                // falls through and is skipped by the recursion below.
                if (pack.getCollapsed()) {
                    adapter.switchCollapse(pack);
                    List<VincentFilter> filters = pack.getFilters();
                    if (filters != null && filters.size() > 0) {
                        int n = (add <= 0) ? filters.size() - 1 : 0;
                        showFilter(filters.get(n));
                    }
                    return;
                }
            }
            // A collapsed ordinary pack is expanded, and its edge filter opens in the filter-apply
            // panel after this panel closes. An empty pack is only expanded.
            if (item instanceof FilterPack) {
                FilterPack pack = (FilterPack)item;
                if (pack.collapsed) {
                    adapter.switchCollapse(pack);
                    final List<Filter> filters = pack.getFilters();
                    if (filters != null && filters.size() > 0) {
                        final int finalN = (add <= 0) ? filters.size() - 1 : 0;
                        closeSmooth(new Runnable() {
                            @Override
                            public void run() {
                                new FilterApplayViewFragment(activity).show(activity, filters.get(finalN));
                            }
                        });
                    }
                    return;
                }
            }
            // An ordinary filter is not handled here; this panel closes and the filter-apply panel
            // opens on it.
            if (item instanceof Filter) {
                closeSmooth(new Runnable() {
                    @Override
                    public void run() {
                        new FilterApplayViewFragment(activity).show(activity, (Filter)item);
                    }
                });
                return;
            }
            // Other rows, such as expanded pack headers, are skipped by continuing in the same
            // direction until a handled item or a list end is reached.
            scrollToNextFilter(newPos, add);
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Acts only when the view matrix maps a unit radius to 1 (no zoom), the motion is
            // mainly horizontal, and the horizontal speed exceeds 500 px/s. signum(-velocityX)
            // turns a leftward fling into +1 (next). Example: vx = -800, vy = 200 gives next; vx =
            // 300 is ignored.
            if (motionMatrix.mapRadius(1.0f) == 1.0f && Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > 500) {
                scrollToNextFilter((int)Math.signum(-velocityX));
            }

            return true;
        }

    };

    private GestureDetector gestureDetector;

    @Override
    protected void init() {
        super.init();

        filterHeaderTitleView = findViewById(R.id.filter_header_title);
        setTitle(R.string.edit_tool_lights_noise);

        drawProgressBar = findViewById(R.id.drawProgressBar);
        subPanelView = findViewById(R.id.draw_control_layout);
        toolVideo = findViewById(R.id.tool_video);
        applayView = findViewById(R.id.tool_applay);

        percentageTextView = findViewById(R.id.percentageText);

        this.toolVideo.setOnClickListener(this);
        this.toolVideo.setEnabled(false);
        this.applayView.setEnabled(false);

        this.drawProgressBar.setVisibility(View.GONE);
        this.percentageTextView.setVisibility(View.GONE);

        // The gesture detector is created 100 ms later on the main looper; onTouchGl checks for
        // null, so touches before that are ignored.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                gestureDetector = new GestureDetector(getContext(), gestureListener);
                gestureDetector.setIsLongpressEnabled(true);
            }
        }, 100);


    }

    @Override
    protected void updatePercentage(float percentage) {
    }

    @Override
    protected void onCancel() {
        if (subscriptionBanner != null) {
            subscriptionBanner.hide();
        }
        if (headerLayoutController != null) {
            headerLayoutController.removeFromHeaderLayout();
        }

        super.onCancel();
        subPanelView.removeView(toolbarSubPanelFilter);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;

        Utils.removeFromParent(toolbarSubPanelFilter);
        toolbarSubPanelFilterParent.addView(toolbarSubPanelFilter, params);
        toolbarSubPanelFilter.setVisibility(toolbarSubPanelFilterVisibility);
        adapter.setOnFilterClickListener(null);
        adapter.setOnVincentFilterClickListener(null);
        adapter.deselectAll();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the panel, then starts painting with the given style. showFilter reads the filter's
     * type, so a non-null filter is expected.
     */
    public void show(EditActivity a, VincentFilter forceLastUsedFilter) {
        show(a);
        showFilter(forceLastUsedFilter);
    }

    @Override
    public void show(EditActivity a) {
        super.show(a);

        subscriptionBanner = new SubscriptionBanner();
        subscriptionBanner.show(a.getMainLayout());

        // The strip is owned by the activity's filter panel; it is detached from its parent here
        // and reattached there in onCancel.
        toolbarSubPanelFilter = a.getFilterViewFragment().getToolbarSubPanelFilter();

        toolbarSubPanelFilterParent = (ViewGroup)toolbarSubPanelFilter.getParent();
        toolbarSubPanelFilterParent.removeView(toolbarSubPanelFilter);

        Utils.removeFromParent(toolbarSubPanelFilter);
        subPanelView.addView(toolbarSubPanelFilter);
        // The panel is GONE while another editor panel (Retouch) shows; here it is the style list.
        toolbarSubPanelFilterVisibility = toolbarSubPanelFilter.getVisibility();
        toolbarSubPanelFilter.setVisibility(View.VISIBLE);

        recyclerView = toolbarSubPanelFilter.findViewById(R.id.filters_recycler_view);
        adapter = (PacksAdapter)recyclerView.getAdapter();
        // Ordinary filter taps leave this panel and open the filter-apply panel on the tapped
        // filter once closing finishes.
        adapter.setOnFilterClickListener(new Function1<Filter, Unit>() {
            @Override
            public Unit invoke(Filter filter) {
                closeSmooth(new Runnable() {
                    @Override
                    public void run() {
                        new FilterApplayViewFragment(getContext()).show(a, filter);
                    }
                });
                return null;
            }
        });
        // Vincent style taps stay here and restart painting with that style.
        adapter.setOnVincentFilterClickListener(new Function1<VincentFilter, Unit>() {
            @Override
            public Unit invoke(VincentFilter filter) {
                showFilter(filter);
                return null;
            }
        });

        editFilterFavoriteView = findViewById(R.id.edit_filter_favorite);
        if (editFilterFavoriteView != null) {
            // Flips the favorite flag of the current style, mirrors it on the button, and asks the
            // adapter to rebuild its packs.
            editFilterFavoriteView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (lastFilter != null) {
                        lastFilter.setFavorite(!lastFilter.isFavorite());
                        if (editFilterFavoriteView != null) {
                            editFilterFavoriteView.setSelected(lastFilter.isFavorite());
                        }

                        adapter.updatedFilterPacksAsync(true);
                    }
                }
            });
        }

        headerLayoutController = new HeaderLayoutController(a);
        headerLayoutController.setHeaderLayout(findViewById(R.id.header_layout_vincent));

        // Must be balanced by the unregister call in onCancel.
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean isSaveMatrixSupport() {
        return true;
    }

    /**
     * Scrolls the strip to the filter's index; an index outside the list, such as -1 for a filter
     * not present, is ignored by scrollToPosition.
     */
    private void scrollPanel(VincentFilter filter) {
        recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.getChildCount() / 2));

        scrollToPosition(adapter.indexOf(filter));
    }
    private void scrollToPosition(int pos) {
        if (pos < 0 || pos >= adapter.getItemCount()) {
            return;
        }
        recyclerView.scrollToPosition(pos);
    }

    private HeaderLayoutController headerLayoutController;
    private TextView percentageTextView;
    /**
     * Updates the favorite state and header title, scrolls to and selects the filter, then loads
     * the brush preset for its type, which restarts painting. Each type check is separate; a type
     * matching none leaves the current params and drawing untouched.
     */
    private void showFilter(VincentFilter filter) {
        if (editFilterFavoriteView != null && filter != null) {
            editFilterFavoriteView.setSelected(filter.isFavorite());
        }
        if (filterHeaderTitleView != null && filter != null) {
            int textId = 0;
            if (filter.getType() == VincentFilter.Companion.getTYPE_1()) {
                textId = R.string.edit_tensor_tool_oil;
            }
            if (filter.getType() == VincentFilter.Companion.getTYPE_2()) {
                textId = R.string.edit_tensor_tool_watercolor;
            }
            if (filter.getType() == VincentFilter.Companion.getTYPE_3()) {
                textId = R.string.edit_tensor_tool_pastel;
            }

            // The header joins the paint-button label and the style name with an em dash.
            filterHeaderTitleView.setText(
                    getResources().getString(R.string.filters_tensor_paint_button)
                    + " — "
                    + getResources().getString(textId)
            );
        }

        scrollPanel(filter);
        lastFilter = filter;
        adapter.deselectAll();
        adapter.selectItem(filter);

        if (filter.getType() == VincentFilter.Companion.getTYPE_1()) {
            showStyleOil();
        }
        if (filter.getType() == VincentFilter.Companion.getTYPE_2()) {
            showStyleWaterColor();
        }
        if (filter.getType() == VincentFilter.Companion.getTYPE_3()) {
            showStylePastel();
        }
    }

    /**
     * Oil preset; its values match the field initializer of brashParams.
     */
    private void showStyleOil() {
        setBrashParams(new BrashParams(
                new BrushParamsItem[]{
                        new BrushParamsItem(
                                new int[]{ R.drawable.brush5, R.drawable.brush8 },
                                new int[]{ R.drawable.brush5_s1, R.drawable.brush8_s },
                                1.0f,
                                1.0f,
                                20000,
                                0.0f
                        ),
                        new BrushParamsItem(
                                new int[]{ R.drawable.brush7 },
                                new int[]{ R.drawable.brush7_s },
                                1.0f,
                                0.5f,
                                15000,
                                0.1f
                        ),
                        new BrushParamsItem(
                                new int[]{ R.drawable.brush6 },
                                new int[]{ R.drawable.brush6_s },
                                1.0f,
                                0.25f,
                                15000,
                                0.2f
                        )
                },
                4
        ));
    }

    /**
     * Pastel preset: it uses the b2/b3 drawables with brush_empty as the second array, a zero
     * first float and zero count in the middle item, and 1 as the final argument where the other
     * presets pass 4.
     */
    private void showStylePastel() {
        setBrashParams(new BrashParams(
                new BrushParamsItem[]{
                        new BrushParamsItem(
                                new int[]{ R.drawable.b2 },
                                new int[]{ R.drawable.brush_empty },
                                0.08f,
                                1.0f,
                                20000,
                                0.0f
                        ),
                        new BrushParamsItem(
                                new int[]{ R.drawable.b2 },
                                new int[]{ R.drawable.brush_empty },
                                0f,
                                0.5f,
                                0,
                                0.05f
                        ),
                        new BrushParamsItem(
                                new int[]{ R.drawable.b3 },
                                new int[]{ R.drawable.brush_empty },
                                0.2f,
                                0.33f,
                                60000,
                                0.05f
                        )
                },
                1
        ));
    }

    /**
     * Watercolor preset: the same brushes and values as oil, except that the first float of each
     * item is 0.25 instead of 1.0.
     */
    private void showStyleWaterColor() {
        setBrashParams(new BrashParams(
                new BrushParamsItem[]{
                        new BrushParamsItem(
                                new int[]{ R.drawable.brush5, R.drawable.brush8 },
                                new int[]{ R.drawable.brush5_s1, R.drawable.brush8_s },
                                0.25f,
                                1.0f,
                                20000,
                                0.0f
                        ),
                        new BrushParamsItem(
                                new int[]{ R.drawable.brush7 },
                                new int[]{ R.drawable.brush7_s },
                                0.25f,
                                0.5f,
                                15000,
                                0.1f
                        ),
                        new BrushParamsItem(
                                new int[]{ R.drawable.brush6 },
                                new int[]{ R.drawable.brush6_s },
                                0.25f,
                                0.25f,
                                15000,
                                0.2f
                        )
                },
                4
        ));
    }

    /**
     * Kept as fields so showBitmap can swap filterBlend's overlay, and so onImageSetted can
     * replace all three when the paper changes.
     */
    private GPUImageTwoInputFilter filterBlend;
    private GPUImageTwoInputFilter filterPaper;
    private GPUImageMultiplyBlendFilter filterMultiply;

    /**
     * Locks the buttons, shows 0%, marks generation unfinished and resets progress before handing
     * brashParams to the current process and starting it. Exceptions are only printed.
     */
    private void startDrawProcess(Bitmap bitmap) {
        try {
            toolVideo.setEnabled(false);
            applayView.setEnabled(false);
            drawProgressBar.setVisibility(View.VISIBLE);
            percentageTextView.setVisibility(View.VISIBLE);
            percentageTextView.setText("0%");
            isGenerateFinish = false;
            progress = 0;
            diffusionProcess.setBrashParams(brashParams);
            diffusionProcess.startDrawProcess();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True when idle or after onReady, false while painting; video export and apply both wait for
     * it.
     */
    private boolean isGenerateFinish = true;

    @Override
    protected void onImageSetted() {
        try {
            Bitmap bitmap = getGpuImage().getBitmapSrc();
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                return;
            }

            filterPaper = new GPUImageTwoInputFilter(NO_BLEND_FRAGMENT_SHADER);
            filterBlend = new GPUImageTwoInputFilter(BLEND_FRAGMENT_SHADER);
            filterMultiply = new GPUImageMultiplyBlendFilter();

            List<GPUImageFilter> filters = new ArrayList<>();
            filters.add(filterPaper);
            filters.add(filterBlend);
            filters.add(filterMultiply);
            filters.add(new GPUImageFilter());

            // Loads the paper bitmap for the current params; the multiply texture for the same
            // paper is loaded below.
            Bitmap paper = PaperUtils.getPaper(brashParams.getPaper(), activity);
            Log.e("TAGA", "paper = " + paper.getWidth() + "x" + paper.getHeight());

            // filterBlend starts with the source bitmap as its overlay; showBitmap later replaces it
            // with each frame the diffusion process produces.
            filterBlend.setBitmap(bitmap, false);
            filterPaper.setBitmap(paper, false);
            filterMultiply.setBitmap(PaperUtils.getPaperMyltiply(brashParams.getPaper(), activity), false);

            getGpuImage().setImage(bitmap);

            // Order matters: the paper pass outputs the paper texture, filterBlend lays the painted
            // bitmap over it, the multiply pass applies the paper multiply texture, and a plain
            // pass finishes the group.
            GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
            getGpuImage().setFilter(filterGroup);

            // Stops the old process so it cannot keep feeding frames after the new one is created.
            if (diffusionProcess != null) {
                diffusionProcess.cancel();
            }

            diffusionProcess = new DiffusionProcess(activity, bitmap) {
                @Override
                protected void onReady() {
                    // The UI changes are posted to the main looper so the views are touched on the
                    // UI thread whatever thread calls onReady.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isGenerateFinish = true;
                            toolVideo.setEnabled(true);
                            applayView.setEnabled(true);
                            drawProgressBar.setVisibility(View.GONE);
                            percentageTextView.setVisibility(View.GONE);
                        }
                    });
                }

                @Override
                protected void updateImage(Bitmap bitmap) {
                    // Each frame produced by the process goes to showBitmap.
                    showBitmap(bitmap);
                }
            };
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Latest frame from the process; applayStandart uses it as the result when it is still valid.
     */
    private Bitmap resultBitmap;

    private boolean isFirst = true;
    private int progress = 0;
    /**
     * Sets the frame as filterBlend's overlay and redraws, then adds the process's frame count to
     * the running progress and posts the bar and text update. Example: total 50000, progress 12499
     * gives (int)24.998 = 24%.
     */
    public void showBitmap(Bitmap bitmap) {
        try {
            resultBitmap = bitmap;
            filterBlend.setBitmap(resultBitmap, false);
            getGpuImage().requestRender();

            progress += diffusionProcess.getSpendFramesCount();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    drawProgressBar.setMax(diffusionProcess.getTotalPoints());
                    drawProgressBar.setProgress(progress);
                    percentageTextView.setText((int)(progress * 1.0 / diffusionProcess.getTotalPoints() * 100) + "%");
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private Bitmap bitmapOrig;

    /**
     * Order matters: onImageSetted creates a new DiffusionProcess, and startDrawProcess then
     * configures and starts that new one with these params.
     */
    public void setBrashParams(BrashParams brashParams) {
        this.brashParams = brashParams;

        PaperUtils.getPaper(brashParams.getPaper(), activity);
        PaperUtils.getPaper(brashParams.getPaper(), activity);
        onImageSetted();

        startDrawProcess(getGpuImage().getBitmapSrc());
    }

    /**
     * Cleared by the first accepted bitmap so later setBitmap calls are ignored.
     */
    private boolean isFirstImageSet = true;

    // Only the first valid bitmap is taken; later ones are ignored
    @Override
    public void setBitmap(Bitmap bitmap) {
        // A null or recycled bitmap is skipped without using up the one-time slot, so a later
        // valid bitmap is still accepted.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (!isFirstImageSet) {
                return;
            }

            isFirstImageSet = false;

            super.setBitmap(bitmap);
        }
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return null;
    }

    @Override
    protected int getBaseLayout() {
        return R.layout.view_edit_tensor_distortion;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (toolVideo == v) {
            if (!subscriptionBanner.checkForApply(applayView)) {
                return;
            }

            if (!isGenerateFinish) {
                return;
            }

            SaveVideoDialog saveVideoDialog = new SaveVideoDialog(activity);
            saveVideoDialog.setOnSuccessVideoGeneratedListener(() -> {
                GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + "." + getSelectedStyle() + ".Video.Shared");
            });
            saveVideoDialog.setOnCancelVideoGeneratedListener(() -> {
                GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + "." + getSelectedStyle() + ".Video.GenerationCancelled");
            });

            saveVideoDialog.show();
            saveVideoDialog.startSave(activity.getBitmap(), brashParams);

            GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + "." + getSelectedStyle() + ".Video");
        }
    }

    @Override
    protected void onApplay() {
        if (!subscriptionBanner.checkForApply(applayView)) {
            return;
        }

        if (!isGenerateFinish) {
            return;
        }

        super.onApplay();
    }

    @Override
    public void applayStandart() {
        lastFilter.setLastApplyDate(System.currentTimeMillis());
        adapter.updatedFilterPacksAsync(true);
        GoogleAnalyticsUtils.getInstance(getContext()).trackScreen(getScreenTitleForTrack() + "." + getSelectedStyle() + ".Apply");
        activity.showWater();
        Runnable applayRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks taps while the result is built; each exit path below resets it or
                    // closes the panel.
                    isClickable = false;

                    TensorAction action = new TensorAction(brashParams);
                    // A default icon is set first; the type checks may override it.
                    action.setIcon("drawable://2131230991");

                    if (lastFilter != null) {
                        if (lastFilter.getType() == VincentFilter.Companion.getTYPE_1()) {
                            action.setIcon("drawable://2131231108");
                        }
                        if (lastFilter.getType() == VincentFilter.Companion.getTYPE_2()) {
                            action.setIcon("drawable://2131231111");
                        }
                        if (lastFilter.getType() == VincentFilter.Companion.getTYPE_3()) {
                            action.setIcon("drawable://2131231109");
                        }
                    }
                    action.setTitle(getResources().getString(R.string.filters_tensor_paint_button));
                    action.setContext(getContext());
                    // The brush params are cleared only after a successful save; if saving throws,
                    // the action still goes into history.
                    try {
                        action.save();
                        action.setBrashParams(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // With a live painted frame, the paper textures for the current params are
                    // drawn into it; otherwise the GPU filter group's output is read back.
                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        PaperUtils.drawPapers(resultBitmap, brashParams.getPaper(), activity);
                    } else {
                        resultBitmap = gpuImage.getBitmapWithFilterApplied();
                    }

                    final Bitmap bitmap = resultBitmap;

                    // On success, history gets the action, and the activity takes the bitmap on
                    // the main thread before the panel closes; without a bitmap, only taps and the
                    // overlay are restored.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(action);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                                DiffusionTensorViewFragment.this.onApplayFinished();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                                DiffusionTensorViewFragment.this.onApplayFinished();
                            }
                        });
                    }

                } catch (OutOfMemoryError error) {
                    // Frees image caches and SVG cache before reloading the undo image at a smaller
                    // size; the activity's bitmap is freed once a reloaded result replaces it.
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();

                    final Bitmap activityBitmap = activity.getBitmap();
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

                    // Retry with a smaller reloaded image on each pass until one fits in memory
                    for (int n = 6; n < 30; n++) {
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            String pathUri = null;

                            // The activity reference is recovered from the context if it has been
                            // cleared.
                            if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity) {
                                activity = (EditActivity)Utils.getEditActivity(getContext());
                            }

                            pathUri = activity.getUndoBitmapUrl();
                            int size = Utils.getImageMaxSize(getContext()) * 5 / n;

                            bitmap = ImageLoader.getInstance().loadImageSync(pathUri, new ImageSize(size, size), options);

                            // If the panel was cancelled during loading, the reloaded bitmap is
                            // freed and nothing is applied.
                            if (isCanceled) {
                                Utils.resycle(bitmap);
                                return;
                            }
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // Runs the GPU filter group on the reloaded image; the source is
                                // recycled only if a separate bitmap came back.
                                final Bitmap bitmapResult = gpuImage.getBitmapWithFilterApplied(bitmap);
                                if (bitmapResult != bitmap && bitmap != null) {
                                    bitmap.recycle();
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isCanceled) {
                                            return;
                                        }

                                        activity.setBitmap(bitmapResult);
                                        // The activity's previous bitmap is freed only if it is
                                        // not the result just set.
                                        if (activityBitmap != bitmapResult) {
                                            Utils.resycle(activityBitmap);
                                        }
                                        isClickable = true;
                                        activity.hideWater();
                                        DiffusionTensorViewFragment.this.onApplayFinished();
                                        close();
                                    }
                                });

                                return;
                            }
                        } catch (OutOfMemoryError error2) {
                            error2.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable throwable) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.hideWater();
                                    DiffusionTensorViewFragment.this.onApplayFinished();
                                    close();
                                }
                            });
                            return;
                        }
                    }

                    // Every size failed: taps and the overlay are restored and the panel stays
                    // open.
                    isClickable = true;
                    activity.hideWater();
                    DiffusionTensorViewFragment.this.onApplayFinished();
                } catch (Throwable e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();
                            DiffusionTensorViewFragment.this.onApplayFinished();
                            close();
                        }
                    });
                }
            }
        };

        // The runnable blocks on GPU reads, file saving and image loading, so it runs on its own
        // thread.
        Thread thread = new Thread(applayRunnable);
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            if (diffusionProcess != null) {
                diffusionProcess.cancel();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initMaskFilter() {
        super.initMaskFilter();
        paintViewController.hideMasksFilters();
    }

    /**
     * Its maximum is set on each frame from the process's total points.
     */
    private ProgressBar drawProgressBar;

    @Override
    public boolean onTouchGl(View v, MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return false;
    }
}
