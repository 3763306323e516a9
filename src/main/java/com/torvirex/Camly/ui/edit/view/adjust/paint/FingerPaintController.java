/*
 * Lets the user paint a soft-edged selection mask with a finger and feeds that mask into the GPU
 * filter chain, so painted areas change what the filtered image shows. Touch events reach a
 * GestureDetector, whose scroll and tap callbacks stamp radial-gradient dabs into bitmapMask at
 * the finger's bitmap-space position. After each change, updateMaskTexture copies the source
 * bitmap into cacheTexture, cuts the mask out of it and hands it to the alpha-blend filter for a
 * new render. setBasePercentViewFragment must be called before init, because init wraps the
 * fragment's current filter in a group, and recycle puts that filter back. A looping help
 * animation drives the same dab path until the first touch cancels it, and draw only adds overlays
 * such as brush circles, the touch indicator and the loupe.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAlphaBlendFilter2;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FingerPaintController extends BasePaintController {
    /**
     * Magnification of the loupe contents in drawLoupeView; it also scales the loupe circle's
     * radius limits there.
     */
    public static final float LOOP_SCALE = 1.2f;
    /**
     * When true, dabs are composited with DST_OUT and remove mask coverage instead of adding it.
     */
    private boolean eraseMode;
    private float lineWidth;
    private float shadowWidth;
    private float loopStrokeWidth;
    private PaintViewController paintViewController;
    /**
     * init replaces this with a physical size in pixels; it only serves as a lower bound for
     * loupSize.
     */
    public double loopRadiusMax = 13;
    /**
     * Upper limit on the loupe circle radius; init sets it to 1.5 × headerSize, but at least 1.5 ×
     * loopRadiusMax.
     */
    public double loupSize = 60;
    /**
     * init overwrites this with the header dimension; drawLoupeView uses it to offset and bound
     * the loupe circle.
     */
    public float headerSize = 45f;
    /**
     * Shared paint reused by drawVisiblePart and applayTo; each use resets its xfermode, shader
     * and alpha first.
     */
    private Paint painrMask;
    /**
     * Painted selection at view size divided by the downScale chosen in onSizeChanged; only its
     * alpha matters to the DST_OUT, DST_IN and SRC_OUT compositing done with it.
     */
    private Bitmap bitmapMask;
    /**
     * Allocated lazily at the source bitmap's size on the first successful updateMaskTexture and
     * reused afterwards, so it keeps that first size.
     */
    private Bitmap cacheTexture;
    BasePercentViewFragment basePercentViewFragment;
    /**
     * The fragment's filter as it was before init; recycle reinstalls it.
     */
    private GPUImageFilter filter;
    /**
     * Last filter of the group built in init; each mask update sets its bitmap to cacheTexture.
     */
    private GPUImageAlphaBlendFilter2 alphaBlendFilter;
    private boolean maskMode;
    private Drawable pointDrawable;
    private Drawable touchDrawable;
    private GestureDetector gestureDetector;
    /**
     * Fractions of getRadiusMax giving the inner (solid) and outer (fade-out) brush radii;
     * onSizeChanged resets them to 0.25 and 0.5.
     */
    public float radiusPercent;
    public float radiusExternalPercent;

    /**
     * Last dab position in bitmap coordinates; null starts a new stroke, so the next dab is not
     * joined to an older point.
     */
    private PointF previousPoint;
    /**
     * Time of the latest drag event, used by drawTouchSlop to fade the indicator.
     */
    private long lastTouchTime = 0;
    private Handler animationHandler = new Handler();
    /**
     * Dab opacity factor from 0 to 1, applied as paint alpha flow × 255 in drawOvalGradient.
     */
    public double flow = 1.0d;
    boolean areaVisibility = true;
    boolean isTouchVisible = false;
    private int colorWhiteTransparent = Color.parseColor("#80ffffff");
    /**
     * Once true, the help runnable stops reposting; set by cancelHelpAnimation, or by init when no
     * help is to be shown.
     */
    private boolean isAnimationCanceled = false;

    /**
     * Help animation on a 5000 ms cycle: 500 ms with a cleared mask, a 3000 ms diagonal stroke
     * that really paints the mask, a 500 ms pause at the end, and a 1000 ms return with no
     * painting. It reposts itself every 1 ms.
     */
    private Runnable animationRunnable = new Runnable() {
        private View helpView = null;
        private static final int TIME_DOWN_MOVE = 3000;
        private static final int TIME_UP_MOVE = 1000;
        private static final int TIME_START_WAIT = 500;
        private static final int TIME_END_WAIT = 500;

        private PointF getPointByPecent(double percent) {
            // Maps 0..1 onto the diagonal from 20% to 80% of width and height; percent 0.5 gives
            // 0.2 + 0.5 × 0.6 = 0.5, the centre.
            double xy = 0.2 + percent * (1.0 - 0.2 * 2);
            return new PointF((float) (getWidth() * xy), (float) (getHeight() * xy));
        }

        // Set on the first run; every phase is measured from it.
        private long timeStart = 0;

        // Places the help view's top-left corner at the screen position of bitmap point p. Right
        // and bottom margins are derived so the view keeps its size inside its FrameLayout, and
        // errors are only logged so the animation keeps going.
        private void setViewPosition(PointF p, int resId) {
            try {
                if (helpView == null) {
                    // The lookup result is cached, so the view is searched only until it is found
                    // once.
                    helpView = ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view);
                }
                if (helpView != null) {
                    ((ImageView) helpView).setImageResource(resId);
                    FrameLayout vsg = (FrameLayout) helpView.getParent();
                    int h = vsg.getHeight();
                    int w = vsg.getWidth();

                    PointF pConverted = convertBitmapPointToScreen(getImageMatrix(), p);
                    FrameLayout.LayoutParams lp = ((FrameLayout.LayoutParams) helpView.getLayoutParams());
                    lp.leftMargin = (int) pConverted.x;
                    lp.topMargin = (int) pConverted.y;
                    // Example: parent height 1000, top margin 300 and view height 100 give a
                    // bottom margin of 600.
                    lp.bottomMargin = h - lp.topMargin - helpView.getHeight();
                    lp.rightMargin = w - lp.leftMargin - helpView.getWidth();

                    helpView.setLayoutParams(lp);
                    helpView.requestLayout();

                    vsg.requestLayout();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            if (isAnimationCanceled) return;
            if (timeStart <= 0) {
                timeStart = System.currentTimeMillis();
            }
            // Phase inside the cycle; 6200 ms after timeStart gives 6200 % 5000 = 1200, the
            // drawing phase at (1200 − 500) / 3000 ≈ 0.23 along the diagonal.
            long delatTime = (System.currentTimeMillis() - timeStart) % (TIME_DOWN_MOVE + TIME_UP_MOVE + TIME_START_WAIT + TIME_END_WAIT);
            if (delatTime >= 0 && delatTime < TIME_START_WAIT) {
                // Each cycle starts from an empty mask and a null previousPoint, so a new stroke
                // starts without a line to the old end point.
                clearMaskBitmap();
                setViewPosition(getPointByPecent(0.0), R.drawable.finger1);
                previousPoint = null;
            } else if (delatTime >= TIME_START_WAIT && delatTime < TIME_START_WAIT + TIME_DOWN_MOVE) {
                PointF p = getPointByPecent((delatTime - TIME_START_WAIT) * 1.0 / TIME_DOWN_MOVE);
                // The texture is rebuilt only when a dab was stamped, that is, after the point
                // moved at least half the outer radius.
                if (drawPointOnMask(p)) {
                    updateMaskTexture();
                }
                setViewPosition(p, R.drawable.finger2);
            } else if (delatTime >= TIME_START_WAIT + TIME_DOWN_MOVE && delatTime < TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT) {
                setViewPosition(getPointByPecent(1), R.drawable.finger1);
                invalidate();
            } else if (delatTime >= TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT) {
                // p runs from 1 back to 0 over 1000 ms; only the finger image moves, and
                // previousPoint stays null so the next stroke does not join this path.
                double p = 1.0 - ((delatTime - TIME_START_WAIT - TIME_DOWN_MOVE  - TIME_END_WAIT) * 1.0 / TIME_UP_MOVE);
                setViewPosition(getPointByPecent(p), R.drawable.finger1);
                previousPoint = null;
            }
            // Checked again so that a cancellation made during this pass stops the repost.
            if (isAnimationCanceled) return;
            animationHandler.postDelayed(this, 1);
        }
    };

    private boolean isInited = false;
    public boolean isHelpShowNeed = true;

    private boolean isPressed = false;

    public FingerPaintController() {
        painrMask = new Paint();
    }

    /**
     * CLEAR makes every mask pixel transparent (the colour is ignored), then the texture is
     * rebuilt; basePercentViewFragment must be non-null here.
     */
    private void clearMaskBitmap() {
        if (bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas c = new Canvas(bitmapMask);
            c.drawColor(Color.RED, PorterDuff.Mode.CLEAR);
            updateMaskTexture();
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    @Override
    public void init(Context context) {
        // Runs on every call, even after the first set-up.
        isMoveByTwoPoint = false;
        if (!isInited) {
            // Both scroll and single tap go to onFingerScroll, so a tap stamps one dab and a drag
            // stamps along its path.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    onFingerScroll(e2);
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onFingerScroll(e);
                    return true;
                }
            });

            // The flag is set first, so repeat calls skip all of this set-up, including building
            // the filter group.
            isInited = true;
            super.init(context);
            lineWidth = Utils.dpToPx(1.5f, context);
            shadowWidth = Utils.dpToPx(3f, context);
            loopStrokeWidth = Utils.dpToPx(2f, context);
            headerSize = context.getResources().getDimensionPixelOffset(R.dimen.headerHeight);

            // Converts a length in inches to pixels with the display metrics.
            loopRadiusMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.137795f, context.getResources().getDisplayMetrics());
            loupSize = headerSize * 1.5;
            loupSize = Math.max(loupSize, loopRadiusMax * 1.5);
            pointDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_fincer_center);
            touchDrawable = context.getResources().getDrawable(R.drawable.ic_finger_mask_touch);

            // Help is shown only when requested and the settings do not yet record it as shown;
            // otherwise the runnable is marked cancelled so it never posts.
            if (isHelpShowNeed && !InitDI.Companion.injectSettingsApp().isMaskFingerHelpShowed()) {
                startHelpAnimation();
            } else {
                isAnimationCanceled = true;
            }

            filter = basePercentViewFragment.getGpuImage().getFilter();
            alphaBlendFilter = new GPUImageAlphaBlendFilter2(1f);
            alphaBlendFilter.setMaskVisible(maskMode);

            // Group order is the fragment's existing filter, a pass-through GPUImageFilter, then
            // the alpha blend fed by cacheTexture.
            ArrayList<GPUImageFilter> filters = new ArrayList<>();
            filters.add(filter);
            filters.add(new GPUImageFilter());
            filters.add(alphaBlendFilter);
            basePercentViewFragment.getGpuImage().setFilterForce(new GPUImageFilterGroup(filters));

            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    /**
     * Same size drawTouchSlop uses: inner plus outer screen radius, e.g. 30 + 60 gives 90 px.
     */
    public int getTouchSlopDiameter() {
        float radius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float radiusExternal = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());
        return (int) (radius + radiusExternal);
    }

    public boolean isTouchVisible() {
        return isTouchVisible;
    }

    /**
     * Draws touchDrawable as a square of side radius + radiusExternal centred on the brush centre,
     * faded by the time since the last drag.
     */
    private void drawTouchSlop(Canvas canvas, Matrix imageMatrix) {
        Drawable drawable = touchDrawable;
        PointF pointF = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        float radius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float radiusExternal = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());

        int width = (int) (radius + radiusExternal);

        drawable.setBounds(
                (int) (pointF.x - width / 2),
                (int) (pointF.y - width / 2),
                (int) (pointF.x - width / 2) + width,
                (int) (pointF.y - width / 2) + width);

        // Fade the touch indicator out over 250 ms after the last touch
        double opacity = 1;
        // Example: 100 ms after the last touch, opacity is 1 − 100/250 = 0.6, alpha 153; from 250
        // ms on it is clamped to 0.
        double delay = 250 * 1d;
        double delta = (System.currentTimeMillis() - lastTouchTime) * 1d;
        opacity = 1d - delta * 1d / delay;
        if (opacity > 1) opacity = 1;
        if (opacity < 0) opacity = 0;

        // While a drag is running, the indicator stays fully opaque.
        if (isFlingNow) {
            opacity = 1;
        }

        canvas.save();
        drawable.setAlpha((int) (opacity * 255));
        drawable.draw(canvas);

        canvas.restore();
    }

    private void drawVisiblePart(Canvas canvas, Matrix imageMatrix, boolean drawCircle) {
        if (bitmapMask != null && !bitmapMask.isRecycled()) {
            PointF pStart = new PointF(0, 0);
            PointF pEnd = new PointF(getWidth(), getHeight());
            PointF pStartC = convertBitmapPointToScreen(getImageMatrix(), pStart);
            PointF pEndC = convertBitmapPointToScreen(getImageMatrix(), pEnd);
            painrMask.setDither(true);
            painrMask.setFilterBitmap(true);
            painrMask.setShader(null);
            painrMask.setAlpha(255);
            painrMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            Rect sRect = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
            Rect dRect = new Rect((int) pStartC.x, (int) pStartC.y, (int) pEndC.x, (int) pEndC.y);
            painrMask.setAlpha(255);
        }
        // drawCircle is false for the pass outside the loupe, so circles and indicator are drawn
        // only inside it when the loupe is visible.
        if (areaVisibility && drawCircle) {
            drawOval(canvas, imageMatrix);
            drawPoints(canvas, imageMatrix);
        }

        if (isTouchVisible && drawCircle) {
            drawTouchSlop(canvas, imageMatrix);
        }
    }

    /**
     * Capture of the GL surface written by GlCacheCapture and drawn behind the loupe contents;
     * cacheGlPercent holds the seek-bar percent at capture time, and -1 means none.
     */
    Bitmap cacheGl;
    double cacheGlPercent = -1;
    private void updateGlCache() {
    }

    private void updateMaskTexture(){
        updateMaskTexture(0);
    }

    /**
     * Builds the texture from the source bitmap with the mask cut out, then gives it to the alpha
     * blend filter and notifies the fragment. If the fragment, GPU image, source bitmap, mask or
     * filter is not ready, it reposts itself on the main looper, giving up after deep exceeds
     * 1000.
     */
    private void updateMaskTexture(final int deep) {
        if (basePercentViewFragment != null) {
            if (basePercentViewFragment.getGpuImage() != null) {
                if (basePercentViewFragment.getGpuImage().getBitmapSrc() != null) {
                    if (bitmapMask != null && alphaBlendFilter != null && !bitmapMask.isRecycled()) {
                        Bitmap originalBitmap = basePercentViewFragment.getGpuImage().getBitmapSrc();
                        if (cacheTexture == null) {
                            cacheTexture = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        }
                        Rect sRectS = new Rect(0, 0, cacheTexture.getWidth(), cacheTexture.getHeight());
                        // dRect spans the whole mask and sRectS the whole texture; the draw below
                        // stretches the first onto the second, so a downscaled mask still covers
                        // the full texture.
                        Rect dRect = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
                        Paint paint = new Paint();
                        paint.setShader(null);
                        paint.setXfermode(null);
                        paint.setAntiAlias(true);
                        paint.setFilterBitmap(true);
                        paint.setDither(true);

                        Canvas c = null;
                        synchronized (cacheTexture) {
                            if (originalBitmap != null && !originalBitmap.isRecycled() && cacheTexture != null && !cacheTexture.isRecycled()) {
                                c = new Canvas(cacheTexture);
                                // The source is drawn again on every update, and then the whole
                                // current mask is cut out of it.
                                c.drawBitmap(originalBitmap, 0, 0, paint);
                            }
                            if (c != null && bitmapMask != null && !bitmapMask.isRecycled() && cacheTexture != null && !cacheTexture.isRecycled()) {
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                                // DST_OUT keeps texture pixels where the mask is transparent: mask
                                // alpha 255 removes a pixel, alpha 128 roughly halves its alpha.
                                c.drawBitmap(bitmapMask, dRect, sRectS, paint);
                            }
                        }
                        alphaBlendFilter.setBitmap(cacheTexture, false);

                        basePercentViewFragment.onPaintViewTexureChanged(alphaBlendFilter);

                        basePercentViewFragment.getGpuImage().requestRender();
                        return;
                    }
                }
            }
        }

        // Not ready yet: retry on the main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // deep counts retries, which bounds the repost chain.
                if (deep > 1000) return;
                updateMaskTexture(deep+1);
            }
        });
    }

    /**
     * Modifies and returns the given bitmap. DST_IN keeps its pixels only where the mask has
     * coverage, then DST_OVER draws the paint view's image behind them, so unpainted areas show
     * that image. bitmapMask must be non-null and the view's drawable must be a BitmapDrawable.
     */
    public Bitmap applayTo(Bitmap bitmap){

        PointF pStart = new PointF(0, 0);
        PointF pEnd = new PointF(getWidth(), getHeight());
        painrMask.setDither(true);
        painrMask.setFilterBitmap(true);
        painrMask.setShader(null);
        painrMask.setXfermode(null);
        painrMask.setAlpha(255);
        painrMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Rect sRect = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
        Rect dRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmapMask, sRect, dRect, painrMask);

        Bitmap image = ((BitmapDrawable)getPaintView().getDrawable()).getBitmap();
        sRect = new Rect(0, 0, image.getWidth(), image.getHeight());
        dRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        painrMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        canvas.drawBitmap(image, sRect, dRect, painrMask);

        return bitmap;
    }

    /**
     * Draws the brush outline twice with the same geometry: a wide shadow stroke, then the thin
     * line on top.
     */
    private void drawOval(Canvas canvas, Matrix imageMatrix) {
        int colorBorderShadow = 1191182336;

        int colorBorderErach = 1728053247;

        int colorPointErach = -855638017;
        int colorShadowErach = -1912602624;

        getPaint().setColor(Color.WHITE);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(1);
        getPaint().setStyle(Paint.Style.STROKE);

        drawOvalAbstract(canvas, imageMatrix, getPaint(), shadowWidth, colorShadowErach, colorBorderShadow);
        drawOvalAbstract(canvas, imageMatrix, getPaint(), lineWidth, colorPointErach, colorBorderErach);
    }

    /**
     * Inner circle at the solid radius in colorPoint and outer circle at the fade radius in
     * colorBorder, plus a crosshair when the loupe is hidden; each crosshair arm is half of
     * pointDrawable's intrinsic width.
     */
    private void drawOvalAbstract(Canvas canvas, Matrix imageMatrix, Paint paint, float lineWidth, int colorPoint, int colorBorder) {
        canvas.save();
        PointF pointF = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        float radius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float radiusExternal = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());

        paint.setStrokeWidth(lineWidth);

        paint.setColor(colorPoint);

        if (!isLoopVisible()) {
            int armLength = pointDrawable.getIntrinsicWidth() / 2;

            canvas.drawLine(pointF.x - armLength, pointF.y, pointF.x + armLength, pointF.y, paint);
            canvas.drawLine(pointF.x, pointF.y - armLength, pointF.x, pointF.y + armLength, paint);
        }

        canvas.drawCircle(pointF.x, pointF.y, radius, paint);
        paint.setColor(colorBorder);
        canvas.drawCircle(pointF.x, pointF.y, radiusExternal, paint);
        canvas.restore();
    }

    /**
     * Stamps one dab: a radial gradient that is solid up to the inner radius and fades to
     * transparent at the outer radius. scale maps view coordinates to canvas size; with a view
     * height of 1000 and a mask height of 500, scale is 0.5 and centre (400, 600) lands at (200,
     * 300).
     */
    private void drawOvalGradient(Canvas canvas, Paint paint) {
        canvas.save();

        float sx = getCenterPoint().x;
        float sy = getCenterPoint().y;
        float sradius = getRadius();
        float sradius2 = getRadiusExternal();
        float scale = canvas.getHeight() * 1.0f / getHeight();

        int[] colors = new int[]{0xFF0A40C8, 0x000A40C8};
        // With inner radius 25 and outer 50, the colour is solid up to 0.5 of the gradient radius
        // and then fades.
        float[] stops = new float[]{sradius / sradius2, 1f};

        // A zero or negative outer radius is replaced by 1/scale, so the scaled gradient radius is
        // exactly 1 px and RadialGradient gets a positive radius.
        float gradientRadius = sradius2 * scale <= 0 ? 1 / scale : sradius2;
        RadialGradient radialGradient = new RadialGradient(sx * scale, sy * scale, gradientRadius * scale, colors, stops, Shader.TileMode.MIRROR);
        paint.setShader(radialGradient);
        paint.setAlpha((int) (flow * 255));
        // With isEraseModeIgnoreFlow set, erasing runs at full strength whatever flow is.
        if (eraseMode && isEraseModeIgnoreFlow) {
            paint.setAlpha(255);
        }

        canvas.drawCircle(sx * scale, sy * scale, gradientRadius * scale, paint);

        // Alpha and shader are reset because this paint is shared with the overlay drawing.
        paint.setAlpha(255);

        canvas.restore();
        paint.setShader(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After a 100 ms delay the stored capture percent is invalidated.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                cacheGlPercent = -1;
                updateGlCache();
            }
        }, 100);
    }

    private void drawPoints(Canvas canvas, Matrix imageMatrix) {
    }

    @Override
    public boolean onScale(float scale) {
        super.onScale(scale);
        return true;
    }

    /**
     * Resets the brush fractions and replaces the mask with a new, empty one, so earlier painting
     * is lost on every size change.
     */
    @Override
    protected void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);

        radiusPercent = 0.25f;
        radiusExternalPercent = 0.5f;

        if (bitmapMask != null && !bitmapMask.isRecycled()) {
            bitmapMask.recycle();
            bitmapMask = null;
        }
        if (bitmapMask == null || bitmapMask.isRecycled()) {
            // Shrink the mask until it can be allocated
            int downScale = 2;
            do{
                try {
                    if (bitmapMask != null && !bitmapMask.isRecycled()) {
                        bitmapMask.recycle();
                    }
                    bitmapMask = Bitmap.createBitmap(width / downScale, height / downScale, Bitmap.Config.ARGB_8888);
                    break;
                } catch (Throwable e) {
                    e.printStackTrace();
                    downScale++;
                }
            } while (downScale < 30);
            if (bitmapMask == null) {
                bitmapMask = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }
        // The texture is rebuilt for the new, empty mask; if the GPU side is not ready yet, this
        // keeps retrying.
        updateMaskTexture();
    }

    /**
     * Frees the mask and GL capture, stops the help animation, reinstalls the original filter and
     * drops the fragment. The mask is already recycled when the help is cancelled, so that step
     * does not clear it.
     */
    @Override
    public void recycle() {
        super.recycle();
        if (bitmapMask != null) {
            bitmapMask.recycle();
        }
        Utils.resycle(cacheGl);
        cancelHelpAnimation();

        if (basePercentViewFragment != null) {
            basePercentViewFragment.getGpuImage().setFilterForce(filter);
            basePercentViewFragment = null;
        }
    }

    @Override
    public void draw(Canvas canvas, Bitmap originalBitmap, Matrix imageMatrix) {
        super.draw(canvas, originalBitmap, imageMatrix);

        // isLoopVisible returns false here, so in this class only the plain overlay path runs.
        if (isLoopVisible()) {
            drawLoupWithArea(canvas, originalBitmap, imageMatrix);
        } else {
            drawVisiblePart(canvas, imageMatrix, true);
        }
    }

    @Override
    public void drawBitmap(Canvas canvas, Bitmap originalBitmap, Matrix imageMatrix) {
    }

    private void drawLoupWithArea(Canvas canvas, Bitmap originalBitmap, Matrix imageMatrix) {
        drawVisiblePart(canvas, imageMatrix, false);
        drawLoupeView(canvas, originalBitmap, imageMatrix);
    }

    @Override
    protected void onPointMoved(PointF pointForMove, PointF moveDistanceVector) {
        super.onPointMoved(pointForMove, moveDistanceVector);
    }

    /**
     * Draws a round loupe above the brush centre. Its radius mcY is clamped, and its contents are
     * the image, overlay and GL capture, magnified by LOOP_SCALE around the loupe centre and
     * shifted up by mcY so the area under the finger appears inside the circle.
     */
    public void drawLoupeView(Canvas canvas, Bitmap originalBitmap, Matrix imageMatrix) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        PointF pointFOnBitmap = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        Matrix screenMatrix = new Matrix();
        imageMatrix.invert(screenMatrix);
        float rad = (float) loupSize;
        float mcY = pointFOnBitmap.y + headerSize;
        // Example with headerSize 45, max screen radius 180, outer fraction 0.5, loupSize 67.5 and
        // touch y 400: 445 − 108 = 337, the min gives 67.5, the next max raises it to 180 × 0.5 ×
        // 1.2 × 1.2 = 129.6, and the last max keeps 129.6.
        mcY = mcY - getRadiusMaxScreenSize() * radiusExternalPercent * LOOP_SCALE;
        mcY = Math.min(mcY, rad);
        mcY = Math.max(mcY, getRadiusMaxScreenSize() * radiusExternalPercent * 1.2f * LOOP_SCALE);
        mcY = Math.max(mcY, headerSize - getRadiusMaxScreenSize() * radiusExternalPercent * LOOP_SCALE);
        Path path = new Path();
        path.addCircle(pointFOnBitmap.x, pointFOnBitmap.y - mcY, mcY, Path.Direction.CCW);
        canvas.save();
        canvas.clipPath(path);

        canvas.scale(LOOP_SCALE, LOOP_SCALE, pointFOnBitmap.x, pointFOnBitmap.y - mcY);
        canvas.translate(0, -mcY);

        // Dark fill for parts of the loupe not covered by the image.
        canvas.drawColor(Color.rgb(35, 35, 35));

        Rect sRect = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

        RectF dRect = new RectF(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
        imageMatrix.mapRect(dRect);

        canvas.drawBitmap(originalBitmap, sRect, dRect, paint);

        drawVisiblePart(canvas, imageMatrix, true);
        if (cacheGl != null && !cacheGl.isRecycled()) {
            // DST_OVER puts the GL capture behind what was already drawn in the loupe.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            sRect = new Rect(0, 0, cacheGl.getWidth(), cacheGl.getHeight());
            canvas.drawBitmap(cacheGl, sRect, dRect, paint);
        }

        canvas.restore();

        // The ring is drawn after restore, so it is not clipped or magnified.
        getPaint().setXfermode(null);
        getPaint().setColor(Color.WHITE);
        getPaint().setStrokeWidth(loopStrokeWidth);
        canvas.drawPath(path, getPaint());
    }

    public Bitmap getMask(Bitmap source) {
        return bitmapMask;
    }

    /**
     * Uses the fixed override if set, otherwise a sixth of the shorter display side; 1080×1920
     * gives 180 px.
     */
    protected float getRadiusMaxScreenSize() {
        if (fixedRadiusMaxScreenSize != null) {
            return fixedRadiusMaxScreenSize.floatValue();
        }
        Rect rect = Utils.getDisplaySize(getContext());
        float size = Math.min(rect.width(), rect.height()) / (6.0f);
        return size;
    }

    /**
     * Maps the screen-size radius into bitmap units through the inverse image matrix; it returns 0
     * when there is no paint view, and the radius getters then fall back to 1.
     */
    protected float getRadiusMax() {
        if (getPaintView() == null || getPaintView().getImageMatrix() == null) return 0;
        Matrix matrix = new Matrix(getPaintView().getImageMatrix());
        Matrix screenMatrix = new Matrix();
        matrix.invert(screenMatrix);
        return screenMatrix.mapRadius(getRadiusMaxScreenSize());
    }

    public boolean isLoopVisible() {
        return false;
    }

    /**
     * At least 1 is returned, so the gradient and the spacing in drawPointOnMask never get a zero
     * radius.
     */
    private float getRadius() {
        float rad = getRadiusMax()*radiusPercent;
        return rad <= 0 ? 1 : rad;
    }

    private float getRadiusExternal() {
        float rad = getRadiusMax()*radiusExternalPercent;
        return rad <= 0 ? 1 : rad;
    }

    public boolean getEraseMode() {
        return eraseMode;
    }

    public void setEraseMode(boolean eraseMode) {
        this.eraseMode = eraseMode;
    }

    public void setAreaVisibility(boolean isVisible) {

        areaVisibility = isVisible;
    }

    public boolean getAreaVisiblility() {
        return areaVisibility;
    }

    private void drawPointOnMask(MotionEvent event){
        // Touch coordinates are converted to bitmap space before stamping.
        PointF pointF = new PointF(event.getX(), event.getY());
        if (drawPointOnMask(convertScreenPointToBitmap(getImageMatrix(), pointF))) {
            updateMaskTexture();
        }
    }

    /**
     * Stamps dabs when this is the first point of a stroke or the point moved more than half the
     * outer radius, filling the gap with evenly spaced dabs. Example: outer radius 40 gives a step
     * of 20, and a 70-unit move gives floor(3.5) = 3 dabs at 1/3, 2/3 and the end. A first point
     * sets previousPoint to itself, so exactly one dab lands there. It returns whether anything
     * was stamped and always invalidates.
     */
    private boolean drawPointOnMask(PointF p) {
        boolean isDrawed = false;
        // The brush centre follows the finger even when no dab is stamped, so the overlay circles
        // track the touch.
        getCenterPoint().set(p.x, p.y);
        float needDistance = getRadiusExternal();

        if ((previousPoint == null) || distance(p, previousPoint) > 0.5F * needDistance) {
            isDrawed = true;
            if (previousPoint == null) previousPoint = p;

            // Fill the gap between the previous and the current point with intermediate dabs
            int lenDifference = (int) Math.floor(distance(p, previousPoint) / (0.5F * needDistance));
            if (lenDifference <= 0) {
                lenDifference = 1;
            }

            for (int i = 1; i <= lenDifference; i++) {
                float kx = previousPoint.x + (p.x - previousPoint.x) * (i * 1.0f / lenDifference);
                float ky = previousPoint.y + (p.y - previousPoint.y) * (i * 1.0f / lenDifference);

                if (bitmapMask != null && !bitmapMask.isRecycled()) {
                    getPaint().setColor(Color.RED);
                    // Painting combines with LIGHTEN; erase mode switches to DST_OUT, which
                    // removes mask alpha in proportion to the dab's alpha.
                    getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                    if (eraseMode) {
                        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    }
                    getPaint().setStyle(Paint.Style.FILL);

                    getPaint().setStrokeWidth(0);
                    // drawOvalGradient reads the centre point, so it is moved to each interpolated
                    // position and set back to p after the loop.
                    getCenterPoint().set(kx, ky);
                    drawOvalGradient(new Canvas(bitmapMask), getPaint());
                    getPaint().setXfermode(null);
                }
            }
            getCenterPoint().set(p.x, p.y);
            previousPoint = p;
        }

        invalidate();

        return isDrawed;
    }

    /**
     * When set, replaces the display-derived maximum brush radius on screen.
     */
    public Double fixedRadiusMaxScreenSize = null;
    public boolean isEraseModeIgnoreFlow = false;

    /**
     * Shows the help view and runs one animation pass at once; that pass then reposts itself.
     */
    private void startHelpAnimation() {
        try {
            ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view).setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        animationRunnable.run();
    }

    /**
     * Acts only once: it removes pending passes, clears whatever the demo painted into the mask
     * and hides the help view, only logging any error.
     */
    public void cancelHelpAnimation() {
        try {
            if (!isAnimationCanceled) {
                isAnimationCanceled = true;
                animationHandler.removeCallbacks(animationRunnable);
                clearMaskBitmap();
                try {
                    View v = null;
                    if (getPaintView() != null) {
                        v = ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view);
                    }
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a GL capture exists and the seek-bar percent equals the percent recorded when
     * it was taken.
     */
    private boolean isMaySkipImageUpdate() {
        if (basePercentViewFragment == null || basePercentViewFragment.getSeekBar() == null) {
            return false;
        }
        if (cacheGl == null || cacheGl.isRecycled()) {
            return false;
        }
        return basePercentViewFragment.getSeekBar().getPercent() == cacheGlPercent;
    }

    public void setBasePercentViewFragment(BasePercentViewFragment basePercentViewFragment) {
        this.basePercentViewFragment = basePercentViewFragment;
    }

    /**
     * Stored so that init applies it to a filter created later; if the filter already exists, it
     * is updated and a render is requested.
     */
    public void setMaskMode(boolean maskMode) {
        this.maskMode = maskMode;
        if (this.alphaBlendFilter != null) {
            this.alphaBlendFilter.setMaskVisible(maskMode);
            if (basePercentViewFragment != null && basePercentViewFragment.getGpuImage() != null) {
                basePercentViewFragment.getGpuImage().requestRender();
            }
        }
    }

    public boolean getMaskMode() {
        return maskMode;
    }

    public void clearMask() {
        if (bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas c = new Canvas(bitmapMask);
            // CLEAR ignores the colour and leaves every pixel transparent.
            c.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
            updateMaskTexture();
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    /**
     * SRC_OUT with an opaque colour puts the colour where the mask was empty and clears where it
     * was painted; a pixel with alpha a ends with alpha 1 − a.
     */
    public void insvertMask() {
        if (bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas c = new Canvas(bitmapMask);
            c.drawColor(0xFF0A40C8, PorterDuff.Mode.SRC_OUT);
            updateMaskTexture();
            basePercentViewFragment.getGpuImage().requestRender();
        }
    }

    /**
     * True while one pressed finger is dragging; it keeps the touch indicator at full opacity.
     */
    private boolean isFlingNow = false;

    private void onFingerScroll(MotionEvent finalEvent){
        // Multi-finger events and events after release do not paint.
        if (finalEvent.getPointerCount() == 1) {
            if (isPressed) {
                isFlingNow = true;
                lastTouchTime = System.currentTimeMillis();
                drawPointOnMask(finalEvent);
            }
        }
    }

    /**
     * Non-move and multi-touch events are forwarded to the fragment's original listener, but
     * single-finger moves are not, so only this controller handles them. Any touch marks the help
     * as shown and cancels it before the base class and the press tracking run.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView paintView) {

        if (event.getAction() != MotionEvent.ACTION_MOVE || event.getPointerCount() > 1) {
            // pass non-move and multi-touch events to the original listener
            if (basePercentViewFragment != null) {
                if (basePercentViewFragment.originalTouchListener != null) {
                    if (basePercentViewFragment.getGlSurfaceView() != null) {
                        basePercentViewFragment.originalTouchListener.onTouch(basePercentViewFragment.getGlSurfaceView(), event);
                    }
                }
            }
        }
        gestureDetector.onTouchEvent(event);

        if (!isAnimationCanceled) {
            InitDI.Companion.injectSettingsApp().setMaskFingerHelpShowed(true);
        }

        cancelHelpAnimation();
        super.onTouchEvent(event, paintView);


        // Press state is set after the gesture detector has already seen the down event; a new
        // stroke starts because previousPoint is cleared.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            previousPoint = null;
            isPressed = true;
            updateGlCache();
        }

        // A second finger stops painting, and the fade of the indicator starts from this moment.
        if (event.getPointerCount() > 1)
        {
            isPressed = false;
            if (isFlingNow) {
                lastTouchTime = System.currentTimeMillis();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE
                || event.getAction() == MotionEvent.ACTION_UP) {
            isPressed = false;
            if (isFlingNow) {
                lastTouchTime = System.currentTimeMillis();
            }
        }

        // Any release or second finger ends the drag state, so drawTouchSlop starts fading from
        // lastTouchTime.
        if (!isPressed) {
            isFlingNow = false;
        }
        return true;
    }

    public void setTouchVisible(boolean isTouchVisible) {
        this.isTouchVisible = isTouchVisible;
    }

    /**
     * Scales the given bitmap over the existing mask contents, or copies it when there is no
     * usable mask; the GPU texture is not rebuilt here.
     */
    public void setBitmapMask(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            if (bitmapMask != null && !bitmapMask.isRecycled()) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                Rect sRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dRect = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
                Canvas c = new Canvas(bitmapMask);
                c.drawBitmap(bitmap, sRect, dRect, paint);
            } else {
                bitmapMask = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
    }

    public void isPaintTutorialAnimationNeed(boolean helpAnimationiNeed) {
        this.isHelpShowNeed = helpAnimationiNeed;
    }

    public void setPaintViewController(PaintViewController paintViewController) {
        this.paintViewController = paintViewController;
    }

    public Bitmap getBitmapMask() {
        return bitmapMask;
    }
}
