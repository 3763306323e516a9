/*
 * Lets the user paint a selection mask with a finger and grows it by a colour-tolerance flood
 * fill. Strokes go through the gesture detector to drawPointOnMask, which stamps soft radial dabs
 * into bitmapMask, a downscaled bitmap sized to the view. It then fills outward from the centre
 * point on a scaled copy of the edit activity's bitmap and merges that region into the same mask.
 * After each change updateMaskTexture punches the mask out of the GPU source bitmap into
 * cacheTexture and hands it to an alpha-blend filter that init appends to the fragment's filter
 * group. init dereferences basePercentViewFragment, so setBasePercentViewFragment must be called
 * first, and recycle puts the original filter back. A looping help animation paints demo strokes
 * until the first touch cancels it.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAlphaBlendFilter2;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class WandPaintController extends BasePaintController {
    /**
     * Magnification of the loupe contents; it also enlarges the outer radius when sizing the loupe
     * circle.
     */
    public static final float LOOP_SCALE = 1.2f;

    private PaintViewController paintViewController;

    /**
     * Replaced in init by a pixel size derived from a physical length, and loupSize becomes
     * max(headerSize * 1.5, loopRadiusMax * 1.5); with a header of 45 px that is at least 67.5.
     */
    public double loopRadiusMax = 13;
    public double loupSize = 60;

    public float headerSize = 45;

    /**
     * Fractions of getRadiusMax: the inner radius is where the dab gradient is still fully opaque
     * and the outer radius is where it reaches zero. onSizeChanged sets both to 0.179.
     */
    public float radiusPercent;
    public float radiusExternalPercent;
    /**
     * Multiplies the alpha of each dab: 1 gives 255, 0.5 gives 127.
     */
    public double flow = 1;
    /**
     * Fraction of the 0..255 channel range passed to the flood fill: 0.085 * 255 = 21.675,
     * truncated to 21.
     */
    public double tolerance = 0.085;

    public boolean isHelpShowNeed = true;
    /**
     * When set, replaces the display-based maximum screen radius in getRadiusMaxScreenSize.
     */
    public Double fixedRadiusMaxScreenSize = null;

    public boolean isEraseModeIgnoreFlow = false;

    boolean areaVisibility = true;
    private float lineWidth;
    private float loopStrokeWidth;

    private float shadowWidth;

    private Drawable pointDrawable;
    private Drawable touchDrawable;
    boolean isTouchVisible = false;
    /**
     * Start of the 250 ms fade of the touch drawable in drawTouchSlop.
     */
    private long lastTouchTime = 0;
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * controller.
     */
    private Handler animationHandler = new Handler();
    private boolean eraseMode;
    private boolean maskMode;

    private GPUImageFilter filter;
    private int colorWhiteTransparent = Color.parseColor("#80ffffff");
    /**
     * Only ever set to true here; it stops the help loop and turns later cancelHelpAnimation calls
     * into no-ops.
     */
    private boolean isAnimationCanceled = false;
    BasePercentViewFragment basePercentViewFragment;

    /**
     * Selection mask whose alpha is the painted selection; onSizeChanged allocates it at a
     * fraction of the view size.
     */
    private Bitmap bitmapMask;
    private GPUImageAlphaBlendFilter2 alphaBlendFilter;

    /**
     * Shared paint that each caller reconfigures before use, since earlier settings persist.
     */
    private Paint painrMask = new Paint();
    private boolean isInited = false;
    private GestureDetector gestureDetector;
    private boolean isPressed = false;
    private PointF previousPoint;
    /**
     * Written on the GL side by GlCacheCaptureRunnable; cacheGlPercent is the seek bar percent it
     * was captured at, and -1 means no capture matches.
     */
    Bitmap cacheGl;
    double cacheGlPercent = -1;
    /**
     * Created once at the GPU source bitmap's size and reused for every later texture update.
     */
    private Bitmap cacheTexture;


    /**
     * Always false, so draw takes the drawVisiblePart branch and drawOvalAbstract draws the
     * crosshair.
     */
    public boolean isLoopVisible() {
        return false;
    }

    /**
     * A setter despite its name: false keeps init from starting the help animation.
     */
    public void isPaintTutorialAnimationNeed(boolean isHelpShowNeed) {
        this.isHelpShowNeed = isHelpShowNeed;
    }

    public void setBasePercentViewFragment(BasePercentViewFragment basePercentViewFragment) {
        this.basePercentViewFragment = basePercentViewFragment;
    }

    /**
     * Tutorial loop with a 5500 ms cycle (500 + 3000 + 1000 + 2 * 500). From 0 to 500 it clears
     * the mask; from 500 to 3500 it paints along the diagonal; from 3500 to 4000 it holds; from
     * 4000 to 5000 it moves back without painting. From 5000 to 5500 no branch matches, so nothing
     * changes.
     */
    private Runnable animationRunnable = new Runnable() {
        private static final int TIME_START_WAIT = 500;
        private static final int TIME_DOWN_MOVE = 3000;
        private static final int TIME_UP_MOVE = 1000;
        private static final int TIME_END_WAIT = 500;
        private View helpView = null;
        private long timeStart = 0;

        // Maps 0..1 onto the 20%..80% stretch of the diagonal: 0 gives (0.2w, 0.2h) and 0.5 gives
        // the centre.
        private PointF getPointByPecent(double percent) {
            double xy = 0.2 + percent * 0.6;
            return new PointF((float) (getWidth() * xy), (float) (getHeight() * xy));
        }

        // Looks up the help view once and caches it. It pins the view's top-left corner to the
        // point converted to screen space, and sets the opposite margins to whatever remains of
        // the parent, so the view keeps its current size. Example: parent 1000 wide, view 100
        // wide, point x 300 gives leftMargin 300 and rightMargin 600.
        private void setViewPosition(PointF pointF, int res) {
            try {
                if (helpView == null)
                    helpView = ((ViewGroup)getPaintView().getParent()).findViewById(R.id.help_view);
                if (helpView != null) {
                    ((ImageView) helpView).setImageResource(res);
                    FrameLayout parent = (FrameLayout) helpView.getParent();
                    int pH = parent.getHeight();
                    int pW = parent.getWidth();
                    pointF = convertBitmapPointToScreen(getImageMatrix(), pointF);
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) helpView.getLayoutParams();
                    layoutParams.leftMargin = (int) pointF.x;
                    layoutParams.topMargin = (int) pointF.y;
                    layoutParams.bottomMargin = pH - layoutParams.topMargin - helpView.getHeight();
                    layoutParams.rightMargin  = pW - layoutParams.leftMargin - helpView.getWidth();
                    helpView.setLayoutParams(layoutParams);
                    helpView.requestLayout();
                    parent.requestLayout();
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            if(isAnimationCanceled)
                return;

            // Start time is fixed on the first run, so each phase is measured from when the
            // animation began.
            if(timeStart <= 0)
                timeStart = System.currentTimeMillis();

            // Modulo by the cycle length restarts the phases every 5500 ms; at 6000 ms elapsed,
            // time is 500.
            long time = (System.currentTimeMillis() - timeStart) % (TIME_START_WAIT + TIME_DOWN_MOVE + TIME_UP_MOVE + TIME_END_WAIT * 2);


            if(time >=0 && time < TIME_START_WAIT) {
                clearMaskBitmap();
                setViewPosition(getPointByPecent(0), R.drawable.finger1);
                // Clearing previousPoint keeps the next demo stroke from joining the end of the
                // last one.
                previousPoint = null;
            }else if(time >=TIME_START_WAIT && time < TIME_START_WAIT + TIME_DOWN_MOVE){
                double percent = 1.0 * (time - TIME_START_WAIT) / (TIME_DOWN_MOVE);
                PointF point = getPointByPecent(percent);
                // drawPointOnMask returns false when the point is too close to the previous one,
                // so the texture is uploaded only when the mask actually changed.
                if(drawPointOnMask(point))
                    updateMaskTexture();
                setViewPosition(point, R.drawable.finger2);
            }else if(time >= TIME_START_WAIT + TIME_DOWN_MOVE && time < TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT){
                setViewPosition(getPointByPecent(1), R.drawable.finger1);
                invalidate();
            }else if(time >= TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT && time < TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT + TIME_UP_MOVE){
                double percent = 1.0 * (time - TIME_START_WAIT - TIME_DOWN_MOVE - TIME_END_WAIT) / (TIME_UP_MOVE);
                PointF point = getPointByPecent(1 - percent);
                setViewPosition(point, R.drawable.finger1);
                previousPoint = null;
            }

            // Checked again so that a cancel during this frame does not schedule another one.
            if(isAnimationCanceled)
                return;
            // A 1 ms delay reposts the loop as often as the looper allows, giving one step per
            // pass.
            animationHandler.postDelayed(this, 1);
        }
    };

    /**
     * CLEAR ignores the colour and zeroes every pixel. This dereferences basePercentViewFragment,
     * so it relies on the fragment still being set while the mask is alive.
     */
    private void clearMaskBitmap() {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas canvasM = new Canvas(bitmapMask);
            canvasM.drawColor(0xffff0000, PorterDuff.Mode.CLEAR);
            updateMaskTexture();
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    private boolean isFlingNow = false;
    public void clearMask() {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas canvasM = new Canvas(bitmapMask);
            canvasM.drawColor(0xffffffff, PorterDuff.Mode.CLEAR);
            updateMaskTexture();
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    /**
     * SRC_OUT with an opaque colour sets each pixel's alpha to one minus its old alpha, so painted
     * areas become empty and empty ones become full; partial alpha of 0.3 becomes 0.7.
     */
    public void insvertMask() {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas canvasM = new Canvas(bitmapMask);
            canvasM.drawColor(0xFF0A40C8, PorterDuff.Mode.SRC_OUT);
            updateMaskTexture();
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    /**
     * Works in place on the given bitmap and returns it. DST_IN, with the mask stretched to the
     * bitmap's size, keeps pixels only where the mask has alpha. DST_OVER then draws the paint
     * view's drawable bitmap behind them, so unmasked areas show that image. Requires bitmapMask
     * to be non-null and the drawable to be a BitmapDrawable.
     */
    public Bitmap applayTo(Bitmap bitmap) {

        PointF lt = new PointF(0, 0);
        PointF rb = new PointF(getWidth(), getHeight());

        painrMask.setDither(true);
        painrMask.setFilterBitmap(true);
        painrMask.setShader(null);
        painrMask.setXfermode(null);
        painrMask.setAlpha(255);

        painrMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Rect original = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
        Rect uppdest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmapMask, original, uppdest, painrMask);

        Bitmap mask = ((BitmapDrawable)getPaintView().getDrawable()).getBitmap();

        original = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        uppdest = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        painrMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        canvas.drawBitmap(mask, original, uppdest, painrMask);

        return bitmap;
    }

    @Override
    protected void onPointMoved(PointF pointForMove, PointF moveDistanceVector) {
        super.onPointMoved(pointForMove, moveDistanceVector);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView paintView) {

        // Anything other than a single-finger move goes to the fragment's own touch listener, so
        // pinch and pan keep working while one-finger drags paint here.
        if(event.getAction() != MotionEvent.ACTION_MOVE || event.getPointerCount() > 1){
            if(basePercentViewFragment != null && basePercentViewFragment.originalTouchListener != null && basePercentViewFragment.getGlSurfaceView() != null)
                basePercentViewFragment.originalTouchListener.onTouch(basePercentViewFragment.getGlSurfaceView(), event);
        }

        // Every event reaches the detector, whose onScroll and onSingleTapUp callbacks do the
        // painting.
        gestureDetector.onTouchEvent(event);

        // A touch while the help is still running marks it as shown, so later inits skip it.
        if(!isAnimationCanceled)
            InitDI.Companion.injectSettingsApp().setMaskFingerHelpShowed(true);
        cancelHelpAnimation();

        super.onTouchEvent(event, paintView);

        // A new single-finger press starts a fresh stroke, so it does not connect to where the
        // last stroke ended.
        if(event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            this.previousPoint = null;
            this.isPressed = true;
            updateGlCache();
        }

        // A second finger stops painting. If a stroke was under way, the fade timer restarts now.
        if(event.getPointerCount() > 1) {
            this.isPressed = false;
            if (isFlingNow)
                lastTouchTime = System.currentTimeMillis();
        }

        if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
            this.isPressed = false;
            if (isFlingNow)
                lastTouchTime = System.currentTimeMillis();
        }

        // Clearing isFlingNow releases the forced full opacity in drawTouchSlop, so the fade from
        // lastTouchTime begins.
        if(!this.isPressed)
            isFlingNow = false;

        return true;
    }

    /**
     * Stops the loop, removes any queued frame, wipes what the demo painted and hides the help
     * view. The flag makes repeat calls do nothing.
     */
    public void cancelHelpAnimation(){
        try {
            if(!isAnimationCanceled) {
                isAnimationCanceled = true;
                animationHandler.removeCallbacks(animationRunnable);
                clearMaskBitmap();

                try {
                    if (getPaintView() != null) {
                        View view = ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }catch (Throwable e){e.printStackTrace();}

            }
        }catch (Throwable e){e.printStackTrace();}
    }

    @Override
    public void init(Context context) {
        // Reset on every call, including repeats; everything else below runs only once.
        isMoveByTwoPoint = false;
        if(!isInited) {

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    onFingerScroll(e2);
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e){
                    onFingerScroll(e);
                    return true;
                }


            });
            isInited = true;

            super.init(context);
            this.lineWidth = Utils.dpToPx(1.5f, context);
            this.shadowWidth = Utils.dpToPx(3f, context);
            this.loopStrokeWidth = Utils.dpToPx(2f, context);

            // The header height from resources replaces the default of 45 and feeds the loupe
            // sizing below.
            this.headerSize = context.getResources().getDimensionPixelOffset(R.dimen.headerHeight);

            this.loopRadiusMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.137795f, context.getResources().getDisplayMetrics());
            this.loupSize = headerSize * 1.5;
            this.loupSize = Math.max(this.loupSize, this.loopRadiusMax * 1.5);

            this.pointDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_fincer_center);
            this.touchDrawable = context.getResources().getDrawable(R.drawable.ic_finger_mask_touch);

            if(isHelpShowNeed && !InitDI.Companion.injectSettingsApp().isMaskFingerHelpShowed()) {
                startHelpAnimation();
            }else {
                isAnimationCanceled = true;
            }

            // The current filter is kept so recycle can put it back.
            filter = basePercentViewFragment.getGpuImage().getFilter();

            alphaBlendFilter = new GPUImageAlphaBlendFilter2(1f);
            alphaBlendFilter.setMaskVisible(maskMode);

            // Order matters: the original filter runs first, then a plain pass-through, and the
            // alpha-blend filter last so its mask texture from updateMaskTexture applies to the
            // filtered result.
            ArrayList<GPUImageFilter> filters = new ArrayList<>();
            filters.add(filter);
            filters.add(new GPUImageFilter());
            filters.add(alphaBlendFilter);

            basePercentViewFragment.getGpuImage().setFilterForce(new GPUImageFilterGroup(filters));
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    /**
     * Shows the help view and runs the first frame at once; later frames come from the runnable
     * reposting itself.
     */
    private void startHelpAnimation() {
        try {
            View view = ((ViewGroup)getPaintView().getParent()).findViewById(R.id.help_view);
            view.setVisibility(View.VISIBLE);
        }catch (Throwable e){e.printStackTrace();}
        animationRunnable.run();
    }

    private void updateGlCache() {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // After 100 ms, resetting cacheGlPercent to -1 makes isMaySkipImageUpdate return false
        // until a new capture records a percent.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                cacheGlPercent = -1;
                updateGlCache();
            }
        },100 );
    }

    @Override
    protected void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
        radiusPercent = 0.179f;
        radiusExternalPercent = 0.179f;

        // The old mask is freed before a new one is allocated at the new size.
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            bitmapMask.recycle();
            bitmapMask = null;
        }

        // Try progressively smaller mask sizes until allocation succeeds
        final int MIN_SIZE = 30;
        // Starts at half size and divides by larger factors while allocation throws. For a
        // 1080x1920 view, i = 2 gives 540x960 (about 2 MB at 4 bytes per pixel) and i = 3 gives
        // 360x640. A view under 2 px wide makes every attempt throw, and the 1x1 fallback below
        // takes over.
        for(int i = 2; i < MIN_SIZE; i++){
            try {
                if(bitmapMask != null && !bitmapMask.isRecycled())
                    bitmapMask.recycle();

                bitmapMask = Bitmap.createBitmap(w / i, h / i, Bitmap.Config.ARGB_8888);
                break;
            }catch (Throwable e){
                e.printStackTrace();
            }
        }

        if(bitmapMask == null) {
            bitmapMask = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        // Pushes the new, empty mask to the GPU texture, retrying until the fragment is ready.
        updateMaskTexture();
    }

    @Override
    public boolean onScale(float scale) {
        super.onScale(scale);
        return true;
    }

    @Override
    public void draw(Canvas canvas, Bitmap bitmap, Matrix imageMatrix) {
        super.draw(canvas, bitmap, imageMatrix);
        if (isLoopVisible())
            drawLoupWithArea(canvas, bitmap, imageMatrix);
        else
            drawVisiblePart(canvas, imageMatrix, true);
    }

    /**
     * Left empty so this controller adds nothing through the base bitmap hook; the masked image
     * reaches the GPU filter group through updateMaskTexture.
     */
    @Override
    public void drawBitmap(Canvas canvas, Bitmap bitmap, Matrix matrix) {
    }

    private void drawVisiblePart(Canvas canvas, Matrix imageMatrix, boolean drawPoints) {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            PointF lt = new PointF(0, 0);
            PointF rb = new PointF(getWidth(), getHeight());

            // The view's corners are mapped through the image matrix to screen coordinates.
            lt = convertBitmapPointToScreen(getImageMatrix(), lt);
            rb = convertBitmapPointToScreen(getImageMatrix(), rb);

            painrMask.setDither(true);
            painrMask.setFilterBitmap(true);
            painrMask.setShader(null);
            painrMask.setAlpha(255);
            painrMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            Rect src = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
            Rect dst = new Rect((int) lt.x, (int) lt.y, (int) rb.x, (int) rb.y);

            if (maskMode) {// mask mode
                painrMask.setAlpha(255);
            } else { // test mode
                painrMask.setAlpha(255);
            }

        }
        // The circle outlines and crosshair are drawn only when area visibility is on and the
        // caller asks for points; the loupe's first pass passes false.
        if (areaVisibility && drawPoints) {
            drawOval(canvas, imageMatrix);
            drawPoints(canvas, imageMatrix);
        }
        // The touch drawable fades out after the finger lifts; see drawTouchSlop.
        if (isTouchVisible && drawPoints)
            drawTouchSlop(canvas, imageMatrix);
    }

    private void drawPoints(Canvas canvas, Matrix imageMatrix) {
    }

    private void drawLoupWithArea(Canvas canvas, Bitmap bitmap, Matrix imageMatrix) {
        drawVisiblePart(canvas, imageMatrix, false);

        drawLoupeView(canvas, bitmap, imageMatrix);
    }

    /**
     * Draws a magnified circle whose bottom edge sits on the touch point. It clips to the circle,
     * draws the image and overlays, then draws cacheGl behind them, and finally strokes a white
     * outline with the shared paint.
     */
    public void drawLoupeView(Canvas canvas, Bitmap bitmap, Matrix imageMatrix) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        PointF centerPoint = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        Matrix revertMatrix = new Matrix();
        imageMatrix.invert(revertMatrix);
        float previewSizeHalf = (float) loupSize;

        // The outer brush radius on screen, enlarged by the loupe scale.
        float radiusEx = getRadiusMaxScreenSize() * radiusExternalPercent  * LOOP_SCALE;

        // The loupe size is clamped. min(cy + header - rEx, loupSize) shrinks it near the top, but
        // it never goes below rEx * 1.2 or header - rEx. Example: cy 20, header 45, rEx 30,
        // loupSize 67.5 gives min(35, 67.5) = 35, then max(35, 36) = 36, then max(36, 15) = 36.
        previewSizeHalf = Math.max(Math.max(Math.min(centerPoint.y + headerSize - radiusEx, previewSizeHalf), radiusEx * LOOP_SCALE), headerSize - radiusEx);

        Path path = new Path();
        path.addCircle(centerPoint.x, centerPoint.y - previewSizeHalf, previewSizeHalf, Path.Direction.CCW);
        canvas.save();
        canvas.clipPath(path);

        // Scaling about the circle centre after shifting up by previewSizeHalf lands the touch
        // point exactly at the circle's centre, magnified 1.2 times.
        canvas.scale(LOOP_SCALE, LOOP_SCALE, centerPoint.x, centerPoint.y - previewSizeHalf);
        canvas.translate(0, -previewSizeHalf);
        canvas.drawColor(Color.rgb(35, 35, 35));

        RectF dest = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // dest is the image rectangle in screen coordinates, shared by the image and cacheGl.
        imageMatrix.mapRect(dest);
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, src, dest, paint);

        drawVisiblePart(canvas, imageMatrix, true);

        if(cacheGl != null && !cacheGl.isRecycled()){
            // DST_OVER puts cacheGl behind what has already been drawn inside the clip.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            Rect srcgl = new Rect(0, 0, cacheGl.getWidth(), cacheGl.getHeight());
            canvas.drawBitmap(cacheGl, srcgl, dest, paint);
        }

        canvas.restore();

        // The shared paint's xfermode is reset, since the dab code sets LIGHTEN or DST_OUT on it.
        getPaint().setXfermode(null);
        getPaint().setColor(Color.WHITE);
        getPaint().setStrokeWidth(loopStrokeWidth);
        canvas.drawPath(path, getPaint());
    }

    /**
     * Centres the drawable on the touch point with a side of radius + radiusEx in screen pixels.
     * Alpha is 1 - elapsed / 250, clamped to 0..1: 100 ms after release it is 0.6, or 153 of 255.
     * While a stroke is active it stays fully opaque.
     */
    private void drawTouchSlop(Canvas canvas, Matrix imageMatrix) {
        Drawable d = touchDrawable;
        PointF centerPoint = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        float radius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float radiusEx = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());

        int size = (int) (radiusEx + radius);


        long timeNow = System.currentTimeMillis();

        int x = (int)(centerPoint.x - size / 2);
        int y = (int)(centerPoint.y - size / 2);


        d.setBounds(x, y, x + size, y + size);

        double alpha = 1D - ((timeNow - lastTouchTime) * 1D / 250D);

        if(alpha > 1)
            alpha = 1;
        if(alpha < 0)
            alpha = 0;

        if(isFlingNow)
            alpha = 1;

        canvas.save();
        d.setAlpha((int)(alpha * 255));
        d.draw(canvas);
        canvas.restore();
    }

    /**
     * The wider, dark shadow pass goes first so the thinner, light line sits on top of it.
     */
    private void drawOval(Canvas canvas, Matrix imageMatrix) {
        getPaint().setColor(Color.WHITE);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(1);
        getPaint().setStyle(Paint.Style.STROKE);
        drawOvalAbstract(canvas, imageMatrix, getPaint(), this.shadowWidth, 0x8e000000, 0x47000000);
        drawOvalAbstract(canvas, imageMatrix, getPaint(), this.lineWidth, 0xccffffff, 0x66ffffff);
    }

    /**
     * Draws a crosshair as wide as the point drawable, then the inner radius circle in colorIn and
     * the outer one in color, both converted from bitmap to screen size.
     */
    private void drawOvalAbstract(Canvas canvas, Matrix imageMatrix, Paint paint, float width, int colorIn, int color) {
        canvas.save();

        PointF centerPoint = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        float radius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float radiusEx = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());

        paint.setStrokeWidth(width);
        paint.setColor(colorIn);

        if(!isLoopVisible()) {
            int pointCenterOffset = pointDrawable.getIntrinsicWidth() / 2;
            canvas.drawLine(centerPoint.x - pointCenterOffset, centerPoint.y, centerPoint.x + pointCenterOffset, centerPoint.y, paint);
            canvas.drawLine(centerPoint.x, centerPoint.y - pointCenterOffset, centerPoint.x, centerPoint.y + pointCenterOffset, paint);

        }

        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

        paint.setColor(color);
        canvas.drawCircle(centerPoint.x, centerPoint.y, radiusEx, paint);

        canvas.restore();
    }

    public boolean getAreaVisiblility() {
        return areaVisibility;
    }

    @Override
    public void recycle() {
        // The mask is recycled before cancelHelpAnimation runs, so its clearMaskBitmap sees a
        // recycled mask and skips the clear and the render request.
        super.recycle();
        if(this.bitmapMask != null)
            this.bitmapMask.recycle();
        Utils.resycle(cacheGl);
        cancelHelpAnimation();

        // The original filter from init is restored, and the fragment reference is dropped.
        if(basePercentViewFragment != null) {
            basePercentViewFragment.getGpuImage().setFilterForce(filter);
            basePercentViewFragment = null;
        }
    }

    public void setAreaVisibility(boolean areaVisibility) {
        this.areaVisibility = areaVisibility;
    }

    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
    }

    public boolean isTouchVisible() {
        return isTouchVisible;
    }

    /**
     * The same size that drawTouchSlop uses for its drawable: inner plus outer radius in screen
     * pixels.
     */
    public int getTouchSlopDiameter() {
        float radius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float radiusEx = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());
        return (int) (radiusEx + radius);
    }

    public void setTouchVisible(boolean touchVisible) {
        this.isTouchVisible = touchVisible;
    }

    public boolean getEraseMode() {
        return eraseMode;
    }

    /**
     * True only when a capture exists and the seek bar is at exactly the percent it was taken at,
     * compared as a double.
     */
    private boolean isMaySkipImageUpdate() {
        if(basePercentViewFragment == null)
            return false;
        if(basePercentViewFragment.getSeekBar()== null)
            return false;
        if(cacheGl == null)
            return false;
        if(cacheGl.isRecycled())
            return false;
        if(basePercentViewFragment.getSeekBar().getPercent() == cacheGlPercent)
            return true;
        return false;
    }

    /**
     * getRadiusMax returns 0 when there is no paint view or matrix, so the value is floored at 1
     * to keep the spacing and gradient maths away from zero.
     */
    private float getRadius() {
        float val = getRadiusMax() * radiusPercent;

        if(val <=0)
            val = 1;
        return val;
    }

    private float getRadiusExternal() {
        float val = getRadiusMax() * radiusExternalPercent;
        if(val <=0)
            val = 1;
        return val;
    }

    /**
     * Converts the screen-space maximum into image coordinates through the inverse matrix. At a
     * zoom of 2, a 180 px screen radius becomes 90.
     */
    protected float getRadiusMax() {
        if (getPaintView() != null && getPaintView().getImageMatrix() != null) {
            Matrix inverse = new Matrix(getPaintView().getImageMatrix());
            Matrix inversion = new Matrix();
            inverse.invert(inversion);
            return inversion.mapRadius(getRadiusMaxScreenSize());
        }
        return 0;
    }

    /**
     * On a 1080x1920 display this is 1080 / 6 = 180 px, so a percent of 0.179 gives about 32 px.
     */
    protected float getRadiusMaxScreenSize() {
        if(fixedRadiusMaxScreenSize != null)
            return fixedRadiusMaxScreenSize.floatValue();
        Rect displaySize = Utils.getDisplaySize(getContext());
        return Math.min(displaySize.width(), displaySize.height()) / 6f;
    }

    private void drawWandSelectionFromCenterPoint() {
        if(!(Utils.getEditActivity(getContext()) instanceof EditActivity)) {
            return;
        }

        Bitmap bitmap = Utils.getEditActivity(getContext()).getBitmap();
        if(bitmap == null || bitmap.isRecycled())
            return;
        if (bitmapMask == null || bitmapMask.isRecycled())
            return;

        int tolerance = (int)(this.tolerance * 255);

        int w = bitmapMask.getWidth();
        int h = bitmapMask.getHeight();

        // The centre point is mapped into mask pixels by the mask-to-view height ratio. With a
        // view 1920 high and a mask 960 high, (400, 600) becomes (200, 300).
        float scale = h * 1f / getHeight();
        int x = (int) (getCenterPoint().x * scale);
        int y = (int) (getCenterPoint().y * scale);

        float radius = getRadius();
        float radiusEx = getRadiusExternal();

        // A centre outside the mask means no fill at all.
        if(x > w - 1)
            return;
        if(y > h - 1)
            return;
        if(x < 0)
            return;
        if(y < 0)
            return;

        try {
            // The source is scaled to the mask's resolution, so the fill works on as many pixels
            // as the mask has.
            Bitmap copy = Bitmap.createScaledBitmap(bitmap, w, h, false);
            QueueLinearFloodFiller filler = new QueueLinearFloodFiller(copy);

            copy.recycle();
            copy = null;

            // Pixels reachable from (x, y) that lie within the tolerance are set to colour 0,
            // which is fully transparent.
            filler.setFillColor(0);
            filler.setTolerance(tolerance);
            filler.floodFill(x, y);

            Bitmap outline = filler.getImage();
            filler = null;
            // SRC_OUT with an opaque colour inverts alpha, so the filled, now transparent, region
            // becomes opaque and everything else becomes empty.
            new Canvas(outline).drawColor(0xFF0A40C8, PorterDuff.Mode.SRC_OUT);


            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // A 3 px blur softens the region's edge when it is merged into the mask.
            paint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

            // This local shadows the field; the draw below targets this.bitmapMask explicitly.
            Bitmap bitmapMask = outline.extractAlpha();

            outline.recycle();

            outline = null;

            // In erase mode DST_OUT removes the region from the mask; otherwise the default mode
            // adds it.
            if (eraseMode)
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));


            new Canvas(this.bitmapMask).drawBitmap(bitmapMask, new Rect(0, 0, w, h), new Rect(0, 0, this.bitmapMask.getWidth(), this.bitmapMask.getHeight()), paint);

            bitmapMask.recycle();

            bitmapMask = null;
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * Painting happens only for one pointer while a press is active, and it refreshes the fade
     * timer.
     */
    private void onFingerScroll(MotionEvent e) {
        if(e.getPointerCount() == 1 && isPressed) {
            this.isFlingNow = true;
            lastTouchTime = System.currentTimeMillis();
            drawPointOnMask(e);
        }
    }
    private void drawPointOnMask(MotionEvent e){
        PointF point = new PointF(e.getX(), e.getY());
        if(drawPointOnMask(convertScreenPointToBitmap(getImageMatrix(), point)))
            updateMaskTexture();
    }

    /**
     * Fills the gap from previousPoint to point with dabs spaced at least half the outer radius
     * apart. Example: radiusEx 30 and a move from (0, 0) to (100, 0) gives floor(100 / 15) = 6
     * dabs about 16.7 px apart, the last one on the point. The first point of a stroke has no
     * previous point, so it gets a single dab. Returns false, with only a redraw, when the point
     * is within half a radius of the last one.
     */
    private boolean drawPointOnMask(PointF point) {
        // The centre follows the finger even when the point is skipped, so the overlay tracks it.
        getCenterPoint().set(point.x, point.y);
        float radius = getRadiusExternal();
        // Skip points too close to the previous one
        if(previousPoint != null && !(distance(point, previousPoint) > radius * 0.5f)) {
            invalidate();
            return false;
        }
        if(this.previousPoint == null)
            this.previousPoint = point;
        int step = (int) Math.floor(distance(point, previousPoint) / (radius * 0.5f));
        if(step <= 0)
            step = 1;

        for(int i = 1; i <= step; i++){
            float fraction = i * 1.0f / step;
            float x = previousPoint.x + (point.x - previousPoint.x) * fraction;
            float y = previousPoint.y + (point.y - previousPoint.y) * fraction;

            if(bitmapMask != null && !bitmapMask.isRecycled()) {
                getPaint().setColor(0xffff0000);
                // Dabs are painted with LIGHTEN, or with DST_OUT in erase mode, which removes mask
                // alpha under the dab.
                getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));

                if(eraseMode)
                    getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                getPaint().setStyle(Paint.Style.FILL);
                getPaint().setStrokeWidth(0);
                // drawOvalGradient reads the centre point, so each dab's position has to be set
                // here.
                getCenterPoint().set(x, y);
                Canvas canvas = new Canvas(bitmapMask);
                drawOvalGradient(canvas, getPaint());
               getPaint().setXfermode(null);
            }
        }

        // The flood fill runs once per accepted move, from the last dab, which sits on the new
        // point.
        drawWandSelectionFromCenterPoint();

        getCenterPoint().set(point.x, point.y);
        this.previousPoint = point;

        invalidate();
        return true;
    }

    /**
     * Scales the centre and radius from view to mask pixels by the canvas-to-view height ratio.
     * The gradient is solid up to radius / radiusEx and fades to transparent at radiusEx. With
     * both percents at 0.179 the stops are {1, 1}, which gives a hard-edged disc. Alpha is flow *
     * 255, or 255 when erasing with isEraseModeIgnoreFlow set.
     */
    private void drawOvalGradient(Canvas canvas, Paint paint) {
        canvas.save();

        float x = getCenterPoint().x;
        float y = getCenterPoint().y;
        float radius = getRadius();
        float radiusEx = getRadiusExternal();
        float gr_x = x;
        float gr_y = y;
        float gr_radius = radiusEx;
        float scale = 1.0f * canvas.getHeight() / getHeight();
        float gr_scale = scale;

        int colors[] = new int[2];
        colors[0] = 0xFF0A40C8;
        colors[1] = 0x000A40C8;
        float[] positions = new float[]{radius / radiusEx, 1.0f};

        gr_radius = radiusEx;
        // A zero radius is bumped so that the scaled radius becomes 1 px.
        if(gr_scale * gr_radius <= 0) {
            gr_radius = 1 / gr_scale;
        }
        gr_x = x;
        gr_y = y;
        gr_x*= gr_scale;
        gr_y*= gr_scale;
        gr_radius *= gr_scale;
        RadialGradient radialGradient = new RadialGradient(gr_x, gr_y, gr_radius, colors, positions, Shader.TileMode.MIRROR);
        paint.setShader(radialGradient);
        paint.setAlpha((int) (flow*255));

        if(eraseMode && isEraseModeIgnoreFlow)
            paint.setAlpha(255);

        canvas.drawCircle(gr_x, gr_y, gr_radius, paint);
        // Alpha and shader are reset because this paint is shared with the outline drawing.
        paint.setAlpha(255);
        canvas.restore();
        paint.setShader(null);
    }

    public boolean getMaskMode() {
        return maskMode;
    }

    /**
     * The change reaches the filter only once init has created it; until then it is just stored
     * for init to apply.
     */
    public void setMaskMode(boolean maskMode) {
        this.maskMode = maskMode;

        if(alphaBlendFilter != null) {
            this.alphaBlendFilter.setMaskVisible(maskMode);

            if(basePercentViewFragment != null && basePercentViewFragment.getGpuImage() != null)
                basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    public void setPaintViewController(PaintViewController paintViewController) {
        this.paintViewController = paintViewController;
    }

    public Bitmap getBitmapMask(){
        return bitmapMask;
    }

    /**
     * Ignores its argument and returns the live mask, not a copy.
     */
    public Bitmap getMask(Bitmap gpuSrcCrop) {
        return bitmapMask;
    }

    /**
     * A null or recycled input is ignored. An existing mask gets the input stretched over it with
     * default blending. Without one, a mutable ARGB_8888 copy becomes the mask.
     */
    public void setBitmapMask(Bitmap preloadMaskBitmap) {

        if(preloadMaskBitmap == null || preloadMaskBitmap.isRecycled())
            return;

        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            Rect original = new Rect(0, 0, preloadMaskBitmap.getWidth(), preloadMaskBitmap.getHeight());
            Rect uppdest = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());

            new Canvas(bitmapMask).drawBitmap(preloadMaskBitmap, original, uppdest, paint);

        }else
            bitmapMask = preloadMaskBitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    private void updateMaskTexture() {
        updateMaskTexture(0);
    }

    /**
     * Until the fragment, its source bitmap, the mask and the filter all exist, this reposts
     * itself on the main looper. It stops once tryCount passes 1000.
     */
    private void updateMaskTexture(final int tryCount) {
        if(basePercentViewFragment == null
                || basePercentViewFragment.getGpuImage() == null
                || basePercentViewFragment.getGpuImage().getBitmapSrc() == null
                || bitmapMask == null || alphaBlendFilter == null
                || bitmapMask.isRecycled()) {
            // Not ready yet: retry later on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if(tryCount > 1000)
                        return;
                    updateMaskTexture(tryCount + 1);
                }
            });
            return;
        }
        // The texture is the source image with the mask's alpha removed: DST_OUT, with the mask
        // stretched to the source size, makes painted areas transparent.
        Bitmap bitmapSrc = basePercentViewFragment.getGpuImage().getBitmapSrc();

        // Sized from the first source bitmap only, and not resized if the source changes later.
        if(cacheTexture == null) {
            cacheTexture = Bitmap.createBitmap(bitmapSrc.getWidth(), bitmapSrc.getHeight(), Bitmap.Config.ARGB_8888);
        }

        Rect dest = new Rect(0,0, cacheTexture.getWidth(), cacheTexture.getHeight());
        Rect src = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());

        Paint p = new Paint();
        p.setShader(null);
        p.setXfermode(null);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
        p.setDither(true);

        // Drawing holds the texture's monitor, so code locking the same bitmap never sees it
        // half-written.
        synchronized (cacheTexture) {


            Canvas canvas = null;

            if(bitmapSrc != null && !bitmapSrc.isRecycled()
               && cacheTexture != null && !cacheTexture.isRecycled()) {
                canvas = new Canvas(cacheTexture);

                canvas.drawBitmap(bitmapSrc, 0, 0, p);
            }
            if(canvas != null && bitmapMask != null && !bitmapMask.isRecycled()
                    && cacheTexture != null && !cacheTexture.isRecycled()) {
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawBitmap(bitmapMask, src, dest, p);
            }


        }

        // The composited texture is handed to the blend filter, the fragment is told it changed,
        // and a render is requested so it shows.
        alphaBlendFilter.setBitmap(cacheTexture, false);
        basePercentViewFragment.onPaintViewTexureChanged(alphaBlendFilter);
        basePercentViewFragment.getGpuImage().requestRender();
    }
}
