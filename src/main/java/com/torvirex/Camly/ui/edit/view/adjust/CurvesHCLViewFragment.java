/*
 * Shows a curves editor over the photo being edited. A GLSurfaceView renders the photo through a
 * GPUImageHCLToneCurveFilter built from four CurveModels: one composite curve and three channel
 * curves. The channel buttons choose which model the CurveEditorView edits. Each curve change is
 * stored in the model for the current State, and all four point sets are pushed into the filter
 * for a live preview. Applying goes through CachedGlApply, which falls back to applayStandart;
 * that runs AdjustColorBalanceHCLAction on a worker thread, records it in the activity history and
 * posts the result to the main thread. show must run first, since it supplies the EditActivity and
 * adds the header buttons that onCancel removes.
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
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceHCLAction;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveController;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveControllerDots;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveDrawer;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveDrawerDots;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveEditorView;
import com.torvirex.Camly.ui.edit.view.adjust.curves2.view.CurveModel;
import com.torvirex.Camly.ui.edit.view.adjust.hsl.GPUImageHCLToneCurveFilter;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.filter.applay.LongTouchListener;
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

public class CurvesHCLViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener, CurveEditorView.OnCurveChangeListener{
    private EditActivity activity;
    private LinearLayout subPanelView;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    private View rgbView;
    private View redView;
    private View greenView;
    private View blueView;
    private ImageView sectionsSwitchView;
    private ImageView gridView;
    private ImageView originalView;
    private CurveEditorView curveEditor;
    private GLSurfaceView glSurfaceView;
    private View sizeCenterView;
    private CachedGlApply cachedGlApply;
    private ShopNotifyControllerOnlyPro shopController;
    /**
     * Set by onCancel and read by the worker thread in applayStandart's out-of-memory retry, so a
     * retry that finishes after the user left discards its bitmap instead of publishing it.
     */
    private boolean isCanceled = false;

    /**
     * One model per curve; onCurveChanged replaces the field matching state with the model the
     * editor reports, and applying reads all four.
     */
    private CurveModel percentageRgb = new CurveModel();
    private CurveModel percentageRed = new CurveModel();
    private CurveModel percentageGreen = new CurveModel();
    private CurveModel percentageBlue = new CurveModel();

    /**
     * Records which of the four model fields the editor is showing, so onCurveChanged knows which
     * one to overwrite.
     */
    private State state = State.rgb;

    protected GPUImage gpuImage;
    private GPUImageHCLToneCurveFilter filter;

    public CurvesHCLViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CurvesHCLViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurvesHCLViewFragment(Context context) {
        super(context);
        init();
    }

    /**
     * Wires the inflated layout; every constructor calls this, so the views and gpuImage exist
     * before show or setBitmap are used.
     */
    protected void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_lights_curves, this);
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
        curveEditor.setAspectRation(1f);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheGlView = (ImageView) findViewById(R.id.cache_gl_view);
        // When CachedGlApply falls back to applying without its cache, the full-size apply in
        // applayStandart does the work.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlView, true){
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };

        for(int k=0;k<subPanelView.getChildCount(); k++){
            subPanelView.getChildAt(k).setOnClickListener(this);
        }

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        rgbView.setOnClickListener(this);
        redView.setOnClickListener(this);
        greenView.setOnClickListener(this);
        blueView.setOnClickListener(this);
        curveEditor.setOnCurveChangeListener(this);


        // The sub panel consumes its own touches so they don't fall through to the preview below.
        subPanelView.setOnTouchListener(new SimpleOnTouchListener(true));

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        FrameLayout_DispatchTouchListener view = (FrameLayout_DispatchTouchListener) findViewById(R.id.size_center);
        view.setOnTouchListener(new SimpleOnTouchListener(true));
        // Holding a long press on the preview area shows the unfiltered photo until the press
        // ends.
        view.addOnTouchListener(new LongTouchListener(){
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

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        // Until a source bitmap is set, the default child measurement stands.
        if(gpuImage == null || gpuImage.getBitmapSrc() == null) {
            return;
        }
        Bitmap bitmap = gpuImage.getBitmapSrc();
        int width = glSurfaceView.getMeasuredWidth();
        int height = glSurfaceView.getMeasuredHeight();

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        // Fits the image inside the surface's measured box while keeping its aspect ratio, e.g. a
        // 1080x1500 box and a 2000x1000 bitmap give newHeight 540 and newWidth 3000, so the result
        // is 1080x540.
        int newHeight = (int) (width * ( 1./imageWidth ) * imageHeight);
        int newWidth = (int)(height * (1./imageHeight) * imageWidth );

        width = newWidth > width ? width : newWidth;
        height = newHeight > height ? height : newHeight;

        width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        height = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // The surface and the cached-frame ImageView get the same exact size so the cached frame
        // lines up with the GL output.
        try {
            findViewById(R.id.gl_surface_view).measure(width, height);
            findViewById(R.id.cache_gl_view).measure(width, height);
        } catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * The composite button shows selection by swapping its image, the three channel buttons by
     * their selected state.
     */
    private void clearColors(){
        ((ImageView)rgbView).setImageResource(R.drawable.edit_tool_lights_balance_rgb_free);
        redView.setSelected(false);
        greenView.setSelected(false);
        blueView.setSelected(false);
    }

    private void close(){
        onCancel();
    }

    /**
     * Back on key-down starts the smooth close and consumes the key; all other keys return false.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction()==KeyEvent.ACTION_DOWN) {
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_BACK:
                    closeSmooth();
                    return true;
            }
        }
        return false;
    }

    private boolean isCloseInProcess = false;

    /**
     * The flag makes repeated back presses or cancel taps start only one close, and clicks are
     * blocked while it runs.
     */
    private void closeSmooth(){

        if(isCloseInProcess)return;
        isCloseInProcess = true;
        isClickable = false;

        // A second CachedGlApply without a waiter; its applyWithoutCache override closes the view
        // and finishes the apply state.
        new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false){
            @Override
            protected void showWaiter() {

            }

            @Override
            protected void applyWithoutCache() {
                close();
                onApplayFinished();
            }
        }.onApplay();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored while an apply or close is running.
        if(!isClickable)return;

        if(applayView == v){
            onApplay();
        }

        if(cancelView == v){
            closeSmooth();
        }

        // Each channel button stores its State, hands its model to the editor and sets the line
        // color; the model it edits comes back through onCurveChanged.
        if(rgbView == v){
            clearColors();
            ((ImageView)rgbView).setImageResource(R.drawable.edit_tool_lights_balance_rgb_select);

            state = State.rgb;
            curveEditor.setModel(percentageRgb);
            curveEditor.setLineColor(Color.parseColor("#ffffffff"));
            curveEditor.invalidate();
        }
        if(redView == v){
            clearColors();
            redView.setSelected(true);

            state = State.red;
            curveEditor.setModel(percentageRed);
            curveEditor.setLineColor(Color.parseColor("#ffF2665E"));
            curveEditor.invalidate();
        }
        if(blueView == v){
            clearColors();
            blueView.setSelected(true);

            state = State.blue;
            curveEditor.setModel(percentageBlue);
            curveEditor.setLineColor(Color.parseColor("#ff5EB0F2"));
            curveEditor.invalidate();
        }
        if(greenView == v){
            clearColors();
            greenView.setSelected(true);

            state = State.green;
            curveEditor.setModel(percentageGreen);
            curveEditor.setLineColor(Color.parseColor("#ff8DF25E"));
            curveEditor.invalidate();
        }

        if(gridView == v){
            switchGreed();
        }

        if(sectionsSwitchView == v) {
            switchCurveTypes();
        }
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    private boolean isClickable = true;

    /**
     * Temporarily sizes the surface to the bitmap's full pixel size with no margins, behind a
     * black overlay. After 500 ms it sets the image, and after 1000 ms it runs applayStandart,
     * restores the saved width and height and removes the overlay.
     */
    public void applayGalexy(){

        View blackView = new View(getContext());
        blackView.setBackgroundColor(Color.BLACK);

        FrameLayout viewById = (FrameLayout)findViewById(R.id.size_center);
        viewById.addView(blackView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Bitmap bitmap = activity.getBitmap();

        LayoutParams layoutParams = (FrameLayout.LayoutParams)glSurfaceView.getLayoutParams();
        final int oldWidth = layoutParams.width, oldHeight = layoutParams.height;

        int width = bitmap.getWidth();
        int height= bitmap.getHeight();

        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        layoutParams.rightMargin = 0;
        layoutParams.leftMargin = 0;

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

                LayoutParams layoutParams = (FrameLayout.LayoutParams)glSurfaceView.getLayoutParams();
                layoutParams.width = oldWidth;
                layoutParams.height = oldHeight;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();

                FrameLayout viewById = (FrameLayout)findViewById(R.id.size_center);
                viewById.removeView(blackView);
            }
        }, 1000);
    }

    /**
     * Runs the whole apply on a new thread; every UI change is posted to the main looper because
     * it can't be made from that thread.
     */
    public void applayStandart(){
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves.Apply");

        activity.showWater();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    isClickable = false;

                    final Bitmap bitmap;

                    // Each model's points from getCurveLinePoints255 become the arrays the action
                    // is built from, in the same composite, red, green, blue order that
                    // onCurveChanged feeds the preview filter.
                    PointF[] rgb = getDotsPercentage(percentageRgb);
                    PointF[] blue = getDotsPercentage(percentageBlue);
                    PointF[] green = getDotsPercentage(percentageGreen);
                    PointF[] red = getDotsPercentage(percentageRed);

                    AdjustColorBalanceHCLAction action = new AdjustColorBalanceHCLAction(rgb, red, green, blue, getContext());

                    bitmap = action.apply(gpuImage.getBitmapSrc());

                    // A null or recycled result is not recorded: clicks are re-enabled and the
                    // waiter is hidden without closing the editor.
                    if (bitmap == null || bitmap.isRecycled()) {
                        isClickable = true;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideWater();
                                onApplayFinished();
                            }
                        });
                        return;
                    }
                    // The history entry is added only after a usable bitmap exists, so a failed
                    // apply leaves history unchanged.
                    activity.getHistory().addAction(action);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setBitmap(bitmap);
                            activity.hideWater();
                            close();
                            onApplayFinished();
                        }
                    });
                }catch (OutOfMemoryError e){

                    isClickable = true;

                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    Utils.resycle(activity.getBitmap());
                    System.gc();

                    isClickable = false;

                    activity.showWater();

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();

                    Bitmap tmp = null;

                    // Retry with a progressively smaller image size
                    for(int divisor=6; divisor<30; divisor++){
                        Utils.resycle(tmp);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {

                            // Recovers the activity from the context when the field was cleared.
                            if(activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity){
                                activity = Utils.getEditActivity(getContext());
                            }

                            String bitmapUri = activity.getUndoBitmapUrl();

                            int size = Utils.getImageMaxSize(getContext()) * 5 /divisor;
                            ImageSize imageSize = new ImageSize(size, size);
                            tmp = ImageLoader.getInstance().loadImageSync(bitmapUri, imageSize, options);

                            // If the editor was cancelled meanwhile, the loaded bitmap is recycled
                            // and the history view is refreshed instead of a result being set.
                            if(isCanceled){
                                Utils.resycle(tmp);
                                new Handler(Looper.getMainLooper()).post(() -> activity.updateHistory());
                                return;
                            }

                            if(tmp == null)continue;
                            if(tmp.isRecycled())continue;

                            // This path renders with the filter currently set on gpuImage rather
                            // than through the action. The source bitmap is recycled only when the
                            // filter produced a separate bitmap.
                            final Bitmap bitmap = gpuImage.getBitmapWithFilterApplied(tmp);
                            if(bitmap != tmp && tmp != null){
                                tmp.recycle();
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if(isCanceled){
                                        activity.updateHistory();
                                        return;
                                    }
                                    // A fresh action is built from the current curves so history
                                    // records the same settings that were rendered.
                                    activity.getHistory().addAction(new AdjustColorBalanceHCLAction(getDotsPercentage(percentageRgb), getDotsPercentage(percentageRed), getDotsPercentage(percentageGreen), getDotsPercentage(percentageBlue), getContext()));
                                    activity.setBitmap(bitmap);
                                    isClickable = true;
                                    activity.hideWater();
                                    onApplayFinished();
                                    close();
                                }
                            });
                            return;
                        }catch (OutOfMemoryError ex){
                            ex.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                            continue;
                        }catch (Throwable throwable){
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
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
                    // Every size failed: the editor stays open, the history view is refreshed and
                    // the waiter is hidden.
                    isClickable = true;

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.updateHistory();
                            activity.hideWater();
                            onApplayFinished();
                        }
                    });
                }catch (Throwable e){
                    e.printStackTrace();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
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
        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void onApplayFinished(){
        if(cachedGlApply == null)return;
        cachedGlApply.onApplyFinished();
    }

    /**
     * Tears down the editor: the GL image is deleted and the view is removed only when attached to
     * a ViewGroup. The header buttons that initGridSwitcher added are removed and the activity's
     * back and share buttons come back.
     */
    private void onCancel(){
        isClickable = false;
        isCanceled = true;
        if(getParent() instanceof ViewGroup){
            gpuImage.deleteImage();
            glSurfaceView.setVisibility(GONE);
            sizeCenterView.setVisibility(GONE);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);

        activity.getHeaderLayout().removeView(gridView);
        activity.getHeaderLayout().removeView(originalView);
        activity.getHeaderLayout().removeView(sectionsSwitchView);
        activity.hideWater();

        if(shopController != null){
            shopController.hide();
        }
    }

    /**
     * The shop controller can veto applying, in which case nothing happens. Otherwise devices
     * flagged by GPUImage.needsGalaxyYHack take the resize path, and all others go through the
     * cached apply.
     */
    private void onApplay(){
        if(shopController != null && !shopController.checkForApply(applayView))return;

        if(GPUImage.needsGalaxyYHack()){
            applayGalexy();
        }else {
            if(cachedGlApply != null)
                cachedGlApply.onApplay();
        }
    }

    /**
     * Called by the editor on every curve edit, and also directly by switchCurveTypes and
     * updatePercentage. The filter is created once, and all four curves are pushed each time so
     * switching channels never drops another channel's edits.
     */
    @Override
    public void onCurveChanged(CurveModel model) {
        try {
            if(filter == null){
                filter = new GPUImageHCLToneCurveFilter();
            }
            if (state == State.rgb) percentageRgb = model;
            if (state == State.red) percentageRed = model;
            if (state == State.green) percentageGreen = model;
            if (state == State.blue) percentageBlue = model;

            filter.setRedControlPoints(getDotsPercentage(percentageRed));
            filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
            filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
            filter.setRgbCompositeControlPoints(getDotsPercentage(percentageRgb));


            gpuImage.setFilter(filter);
            gpuImage.requestRender();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Converts a model's point list into the array form that the filter setters and the action
     * take.
     */
    private PointF[] getDotsPercentage(CurveModel percentage){
        List<PointF> pointFs = percentage.getCurveLinePoints255();
        return pointFs.toArray(new PointF[pointFs.size()]);
    }

    private double getProgressByPercentage(float percentage){
        return (1. + (-percentage * 2.55f)) / 2.;
    }

    private enum State {
        rgb, red, green, blue
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    @Override
    public void onStartTouch() {
        PercentScroller.Listener.super.onStartTouch();
    }

    /**
     * Refreshes the preview only while isClickable is false.
     */
    @Override
    public void onPercentChanged(double v) {
        if(isClickable)return;

        updatePercentage();
    }

    public void setActivity(EditActivity activity){
        this.activity = activity;
    }

    /**
     * Shows the given bitmap at once, then a worker thread runs the "noisereduction" AdjustAction
     * at 0.2 on a mutable ARGB_8888 copy. If that yields a usable bitmap, it replaces the preview
     * image. Errors are printed and the original image stays.
     */
    public void setBitmap(Bitmap bitmap){

        new Thread(){
            @Override
            public void run() {
                try {
                    final Bitmap newBitmap = new AdjustAction("noisereduction", 0.2, getContext())
                            .apply(bitmap.copy(Bitmap.Config.ARGB_8888, true));

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(newBitmap != null && !newBitmap.isRecycled()) {
                                    gpuImage.setImage(newBitmap);
                                }
                            }catch (Throwable e){
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        }.start();
        gpuImage.setImage(bitmap);
    }

    /**
     * Attaches the editor to the activity's center view and takes focus so dispatchKeyEvent
     * receives back presses. With no bitmap yet it shows the waiter, and onBitmapLoadedComplete
     * later supplies the image and hides it.
     */
    public void show(final EditActivity activity){
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        if(activity.getBitmap() == null){
            activity.showWater();
        }

        initGridSwitcher(activity);


        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Curves");
    }

    /**
     * Inflates three buttons into the activity header: curve type, grid and original. The original
     * button shows the unfiltered photo while pressed and restores the curves on release, cancel
     * or outside touch.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_curves_sections, activity.getHeaderLayout());
        sectionsSwitchView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_sections);
        sectionsSwitchView.setOnClickListener(this);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);

        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_original, activity.getHeaderLayout());
        originalView = (ImageView) activity.getHeaderLayout().findViewById(R.id.curves_original);
        originalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!isClickable)return true;

                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    showOriginalImage();
                }
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    hideOriginalImage();
                }
                return true;
            }
        });
    }

    /**
     * A plain GPUImageFilter replaces the curve filter, so the photo renders unadjusted, and the
     * editor is hidden so it doesn't cover it.
     */
    private void showOriginalImage() {
        gpuImage.setFilter(new GPUImageFilter());
        gpuImage.requestRender();
        curveEditor.setVisibility(GONE);
    }

    /**
     * Selecting the toggle switches the editor to the dots drawer and controller on the current
     * model. Deselecting resets all four curves, installs the plain drawer and controller, and
     * passes each model through setModel before returning to the current one. Either way the
     * preview is re-rendered.
     */
    private void switchCurveTypes() {
        sectionsSwitchView.setSelected(!sectionsSwitchView.isSelected());
        CurveModel currentModel = curveEditor.getModel();
        if (sectionsSwitchView.isSelected()) {
            curveEditor.setCurveDrawer(new CurveDrawerDots(currentModel, getContext()));
            curveEditor.setCurveController(new CurveControllerDots(currentModel));
            curveEditor.invalidate();
            onCurveChanged(currentModel);
        } else {
            percentageRgb.reset();
            percentageRed.reset();
            percentageGreen.reset();
            percentageBlue.reset();
            curveEditor.setCurveDrawer(new CurveDrawer(currentModel, getContext()));
            curveEditor.setCurveController(new CurveController(currentModel));
            curveEditor.setModel(percentageRgb);
            curveEditor.setModel(percentageRed);
            curveEditor.setModel(percentageGreen);
            curveEditor.setModel(percentageBlue);
            curveEditor.setModel(currentModel);
            curveEditor.invalidate();
            onCurveChanged(currentModel);
        }
    }

    /**
     * The grid button's icon follows the editor's section count after each switch.
     */
    private void switchGreed(){
        curveEditor.switchSectionsCount();
        gridView.setImageResource(curveEditor.getIconResId());
    }

    /**
     * Ends the original-image view by re-applying the curve filter from the editor's current
     * model.
     */
    private void hideOriginalImage() {
        curveEditor.updateSectionsCount();
        updatePercentage();
    }

    private void updatePercentage() {
        onCurveChanged(curveEditor.getModel());
    }
}
