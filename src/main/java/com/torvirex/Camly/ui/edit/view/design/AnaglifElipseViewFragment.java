/*
 * Shows the activity's bitmap on a GPUImage-backed GL surface with one GPUImageAnaglifElipsFilter,
 * and lets the user drag on the surface to set that filter's start and end points. show must run
 * first because it sets the activity field, supplies the bitmap and installs the filter, and
 * onLayout, onCancel and onApplay all read the activity. Apply renders the filtered bitmap back
 * into the activity. If that runs out of memory, a background thread reloads the undo image at
 * shrinking sizes and tries again. Apply, cancel and the back key all end in close and onCancel,
 * which detach the view and restore the activity's header.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Acts as its own click listener for the apply, cancel and grid buttons, and as the bitmap-load
 * listener so that a bitmap arriving late still reaches the GL surface.
 */
public class AnaglifElipseViewFragment  extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {

    public static final int MAX_ANGLE = 25;

    protected EditActivity activity;
    protected GPUImage gpuImage;
    protected GLSurfaceView glSurfaceView;

    private View toolbarView;
    private View cancelView;
    private View applayView;
    private View greedViewCenter;
    private ImageView gridView;
    /**
     * Toggled only by switchGreed and false at start, so the first tap on the toggle turns the
     * grid on.
     */
    private boolean isGreedVisible;

    /**
     * The touch listener moves this filter's points and show installs the same filter on gpuImage,
     * so both act on one object.
     */
    private  GPUImageAnaglifElipsFilter filter = new GPUImageAnaglifElipsFilter();

    /**
     * Checked by onClick and cleared while an apply is running, so repeated taps cannot start a
     * second render. It is set back when the apply finishes or fails.
     */
    protected boolean isClickable = true;

    /**
     * Set by onCancel. The background retry thread reads it after each load and again on the main
     * thread, and drops its result if the overlay has already closed.
     */
    private boolean isCanceled = false;

    public AnaglifElipseViewFragment(Context context) {
        super(context);
        init();
    }

    public AnaglifElipseViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnaglifElipseViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Copies the matrix's nine values and returns one by index, so value must be 0 to 8 or an
     * ArrayIndexOutOfBoundsException follows.
     */
    private float getValue(Matrix matrix, int value) {
        float[] fl = new float[9];
        matrix.getValues(fl);
        return fl[value];
    }

    /**
     * The toggle is inflated into the activity's header rather than into this view, which is why
     * onCancel has to remove it from the header explicitly.
     */
    private void initGridSwitcher(final EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * The toggle icon and the centre grid overlay are both driven from the one flag, which keeps
     * them in step.
     */
    private void switchGreed() {
        isGreedVisible = !isGreedVisible;
        gridView.setImageResource(isGreedVisible ? R.drawable.edit_tool_mask_greed_on : R.drawable.edit_tool_mask_greed_off);
        greedViewCenter.setVisibility(isGreedVisible ? VISIBLE : GONE);
    }

    /**
     * Both apply and cancel end here, so a successful apply also detaches the overlay.
     */
    protected void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key's down event closes the overlay and is consumed; every other key event is
        // reported as unhandled.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return false;
    }

    /**
     * Runs from every constructor, before show supplies an activity, so nothing here may touch the
     * activity. It builds the children from the layout, hides the scroller and binds gpuImage to
     * the GL surface with CENTER_INSIDE scaling.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_anaglif_distortion, this);
        findViewById(R.id.scrollerID).setVisibility(INVISIBLE);
        glSurfaceView = findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        greedViewCenter = findViewById(R.id.greedViewCenter);
        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        // A single drag drives the filter: the press point is the start and the current point is
        // the end. Both are divided by the surface size, so they lie in 0..1 inside the view; for
        // example, a press at x 250 on a 1000-pixel-wide surface gives 0.25.
        glSurfaceView.setOnTouchListener(new OnTouchListener() {

            private float TOUCH_SLOP = 0.03f;

            private int state;
            private int STATE_NONE = 0;
            private int STATE_RIGHT = 1;
            private int STATE_LEFT  = 2;
            private int STATE_TOP   = 3;
            private int STATE_BOTTOM = 4;
            private float startX = 0, startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    // A new press clears the previous shape before any movement, so each drag
                    // replaces the last one rather than extending it.
                    filter.setPosition(0, 0, 0, 0);
                    gpuImage.requestRender();
                    state = STATE_NONE;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float fromX = startX / v.getWidth();
                    float fromY = startY / v.getHeight();
                    float toX = event.getX() / v.getWidth();
                    float toY = event.getY() / v.getHeight();
                    filter.setPosition(fromX, fromY, toX, toY);
                    gpuImage.requestRender();
                }
                // The start point is reset at the end of a gesture, but the filter keeps its last
                // position, so the drawn shape stays on screen for apply.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    startX = 0;
                    startY = 0;
                    state = STATE_NONE;
                }
                // Every event is consumed so that MOVE and UP events keep arriving after DOWN.
                return true;
            }
        });
    }

    /**
     * After the normal measure pass, the GL surface and the centre grid are measured again to the
     * bitmap's aspect ratio, so the grid covers exactly the drawn image. Without a source bitmap
     * the default sizes stand.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            Bitmap bitmap = gpuImage.getBitmapSrc();

            int vWidth = glSurfaceView.getMeasuredWidth();
            int vHeight = glSurfaceView.getMeasuredHeight();

            int bWidth = bitmap.getWidth();
            int bHeight = bitmap.getHeight();

            // fit the surface to the bitmap's aspect ratio inside the available area
            int width = vWidth;
            // For example, with a 1080×1200 area and a 2000×3000 bitmap the height is
            // 1080/2000*3000 = 1620, which exceeds 1200, so the width becomes 1200/3000*2000 = 800
            // and the height 1200.
            int height = (int) (vWidth * 1.0 / bWidth * bHeight);
            if (height > vHeight) {
                width = (int) (vHeight * 1.0 / bHeight * bWidth);
                height = vHeight;
            }
            // These clamps keep both sides within the measured area.
            if (width > vWidth) {
                width = vWidth;
            }
            if (height > vHeight) {
                height = vHeight;
            }

            int fixedSpecW = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int fixedSpecH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

            glSurfaceView.measure(fixedSpecW, fixedSpecH);

            greedViewCenter.measure(fixedSpecW, fixedSpecH);
        }
    }

    /**
     * Renders the current filter into a full-size bitmap and hands it to the activity. If that
     * runs out of memory, it frees caches and retries from the activity's undo image on a worker
     * thread.
     */
    protected void onApplay(){
        isClickable = false;

        try {
            gpuImage.requestRender();
            // Relies on the bitmap and filter installed by show. The result replaces the
            // activity's bitmap before close detaches the overlay.
            Bitmap bitmap = gpuImage.getBitmapWithFilterApplied();
            activity.setBitmap(bitmap);
            close();
        } catch (OutOfMemoryError e){
            isClickable = true;

            // Clears the image caches before retrying from the undo URL. The current bitmap is
            // released once a retry succeeds.
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();

            isClickable = false;

            // retry in the background, reloading the source at decreasing sizes
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // The water indicator stays up until a posted close, through onCancel, or the
                    // final hideWater post ends the retry.
                    activity.showWater();

                    Bitmap source = null;

                    // EXACTLY asks the loader to scale the decoded image to the requested size, so
                    // each smaller target really lowers the bitmap's size.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();

                    // Tries at most 24 sizes, k from 6 to 29, with size = max*5/k in integer math.
                    // With a max of 4096 the first try is 20480/6 = 3413 pixels and the last is
                    // 20480/29 = 706.
                    for (int k = 6; k < 30; k++){
                        // Frees the bitmap from the previous attempt before decoding the next one;
                        // on the first pass source is still null.
                        Utils.resycle(source);

                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            final Bitmap filtered;

                            // Fetches the activity again if the field is null, since everything
                            // below dereferences it.
                            if (activity == null && Utils.getEditActivity(getContext()) instanceof EditActivity)
                                activity = Utils.getEditActivity(getContext());

                            String urlBitmap;

                            urlBitmap = activity.getUndoBitmapUrl();
                            int size = Utils.getImageMaxSize(getContext()) * 5 / k;
                            source = ImageLoader.getInstance().loadImageSync(urlBitmap, new ImageSize(size, size), options);

                            // If the overlay closed during the load, the new bitmap is freed and
                            // the thread ends without touching the activity.
                            if (isCanceled){
                                Utils.resycle(source);
                                return;
                            }

                            if (source != null && !source.isRecycled()) {

                                // Applies the same installed filter to the reloaded image off
                                // screen.
                                filtered = gpuImage.getBitmapWithFilterApplied(source);

                                // The source is freed only when the filter returned a different
                                // bitmap, so the result itself is never recycled here.
                                if (filtered != source && source != null) {
                                    source.recycle();
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                // The bitmap swap runs on the main thread. It checks isCanceled
                                // again because a cancel can happen between the post and its
                                // execution.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isCanceled) {
                                            return;
                                        }

                                        Bitmap previous = activity.getBitmap();
                                        activity.setBitmap(filtered);
                                        // The old bitmap is freed only after the activity holds
                                        // the new one, and not at all if they are the same object.
                                        if (previous != filtered) Utils.resycle(previous);
                                        isClickable = true;

                                        close();
                                    }
                                });
                                return;
                            }
                        } catch (OutOfMemoryError error){
                            error.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable e){
                            e.printStackTrace();
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    close();
                                }
                            });
                            return ;
                        }
                    }
                    // Every size failed: on the main thread the progress indicator is hidden,
                    // buttons are re-enabled and the overlay stays open.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();
                            isClickable = true;
                        }
                    });
                }
            };
            new Thread(runnable).start();
        } catch (Throwable e){
            isClickable = true;
            e.printStackTrace();
            close();
        }

    }

    /**
     * Called when the activity's bitmap becomes available. The bitmap is pushed to the GL surface,
     * and the water indicator that show starts when no bitmap is ready is hidden.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Marks the overlay as canceled first, so a running retry thread discards its result. Then it
     * detaches this view and the header grid toggle and restores the back and share controls.
     */
    protected void onCancel(){
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
    }

    /**
     * All taps are ignored while an apply runs; otherwise the tapped view is matched by identity
     * to apply, cancel or the grid toggle.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable)
            return;

        if (applayView == v) {
            onApplay();
        }
        if (cancelView == v){
            close();
        }
        if (gridView == v){
            switchGreed();
        }
    }

    /**
     * On each layout change the activity's bitmap is pushed to gpuImage again, skipping a null or
     * recycled one. This needs the activity set beforehand, which show does before addView.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {

            Bitmap bitmap = activity.getBitmap();

            if (bitmap != null && !bitmap.isRecycled())
                setBitmap(bitmap);
        }
    }

    /**
     * Consumes touches that miss the GL surface, so they do not reach views beneath the overlay.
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
     * The activity is set before addView triggers layout, and the filter and grid toggle are
     * installed once the view is attached. If the activity has no bitmap yet, the water indicator
     * is shown until onBitmapLoadedComplete.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        gpuImage.setFilter(filter);

        initGridSwitcher(activity);

        if (activity.getBitmap() == null){
            activity.showWater();
        }
    }

}
