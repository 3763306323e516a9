/*
 * Shows a bitmap in a square view, placed by an image matrix that touch gestures change, and draws
 * an optional frame drawable on top of it. Touches go to the matrix controller, and each of its
 * rotation, scale and scroll callbacks copies the controller's matrix into the view and redraws.
 * Frames are loaded on a background HandlerThread. `setFrame` posts a Runnable, and only the
 * result of the most recently posted Runnable is kept; the view's monitor guards `frameDrawable`
 * across `setFrame`, the loader and detach. The first layout fits the image; later layouts map the
 * matrix from the old view rect to the new one. `getAction` takes a snapshot of the view size,
 * matrix, bitmap size, frame and background kind as an `InstaSizeAction`.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InstaSizeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.BackgroundDrawableData;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.BlurDrawableData;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.ColorDrawableData;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.TextureDrawableData;
import com.torvirex.Camly.ui.edit.view.design.instasize.controller.MatrixControllerSingleAction;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.FrameItem;
import com.torvirex.Camly.utils.Utils;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.IOException;

public class ImageViewTouchScaledSquare extends AppCompatImageView {

    /**
     * Holds the last value given to setBackgroundColor (white until then). getAction records it
     * whenever the background is neither a texture nor a blur drawable.
     */
    private int color = Color.WHITE;
    /**
     * The view bounds at the previous layout. It is null until the first layout, and onLayout uses
     * that null to run the initial fit.
     */
    private RectF oldRect = null;

    /**
     * Owns the matrix that every gesture callback, restoreScale and onLayout write, and the view
     * displays.
     */
    private final MatrixControllerSingleAction matrixController;
    /**
     * These become null after detach; onAttachedToWindow builds a new thread and handler only when
     * frameLoadHandler is null.
     */
    private HandlerThread frameLoadHandlerThread;
    private Handler frameLoadHandler;
    /**
     * The most recently posted frame-load task. A finished task compares itself with this field to
     * decide whether its result is still wanted.
     */
    private Runnable frameLoadRunnable;
    /**
     * Drawn over the image in onDraw. setFrame, the loader task and onDetachedFromWindow write it
     * while holding the view's monitor.
     */
    private Drawable frameDrawable;

    /**
     * Kept so the frame can be reloaded after reattaching and recorded in getAction.
     */
    private FrameItem currentFrameItem;

    public ImageViewTouchScaledSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to decide where the drawable is placed.
        setScaleType(ScaleType.MATRIX);

        // Each override first lets the controller update its matrix, then pushes that matrix into
        // the view and invalidates it.
        matrixController = new MatrixControllerSingleAction(context) {

            @Override
            public void onRotation(double angleDiff, Point p1, Point p2) {
                super.onRotation(angleDiff, p1, p2);
                ImageViewTouchScaledSquare.this.setImageMatrix(ImageViewTouchScaledSquare.this.matrixController.matrix);
                ImageViewTouchScaledSquare.this.invalidate();
            }

            @Override
            public void onScale(float scaleFactor, float focusX) {
                super.onScale(scaleFactor, focusX);
                ImageViewTouchScaledSquare.this.setImageMatrix(ImageViewTouchScaledSquare.this.matrixController.matrix);
                ImageViewTouchScaledSquare.this.invalidate();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean result = super.onScroll(e1, e2, distanceX, distanceY);
                ImageViewTouchScaledSquare.this.setImageMatrix(ImageViewTouchScaledSquare.this.matrixController.matrix);
                ImageViewTouchScaledSquare.this.invalidate();
                return result;
            }
        };
        // Started here, so setFrame works before the first attach. The first onAttachedToWindow
        // sees a non-null handler and keeps this thread.
        frameLoadHandlerThread = new HandlerThread("farame_loader");
        frameLoadHandlerThread.start();
        frameLoadHandler = new Handler(frameLoadHandlerThread.getLooper());
        // Forces software rendering for this view; setLayerType exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            //works only for api>=11
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Only bitmap frames are recycled. An SvgDrawable frame is just dropped by the callers, which
     * all hold the view's monitor.
     */
    private void recycleFrame() {
        if (frameDrawable instanceof BitmapDrawable) {
            Utils.resycle(((BitmapDrawable)frameDrawable).getBitmap());
        }
    }

    /**
     * getBitmap must return a bitmap here, because its width and height are read without a null
     * check. The background check is ordered: TextureDrawable gives texture data,
     * SizedBitmapDrawable gives blur data with its uri and power, and anything else gives color
     * data from the color field.
     */
    public BaseAction getAction() {
        InstaSizeAction action = new InstaSizeAction();
        action.setContext(getContext());
        action.setViewRect(new RectF(0, 0, getWidth(), getHeight()));
        action.setViewImageMatrix(getImageMatrix());
        Bitmap bitmap = getBitmap();
        action.setViewInitialRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));

        action.setFrameItem(currentFrameItem);

        BackgroundDrawableData backgroundDrawableData = new BackgroundDrawableData();
        action.setBackgroundDrawableData(backgroundDrawableData);

        if (getBackground() instanceof TextureDrawable) {
            TextureDrawableData textureDrawableData = new TextureDrawableData();
            backgroundDrawableData.setTextureDrawableData(textureDrawableData);
            TextureDrawable textureDrawable = (TextureDrawable) getBackground();
            textureDrawableData.setRepeat(textureDrawable.getBackgroundItem().getRepeatCount());
            textureDrawableData.setUri(textureDrawable.getBackgroundItem().getUriLarge());
        } else if (getBackground() instanceof SizedBitmapDrawable) {
            BlurDrawableData blurDrawableData = new BlurDrawableData();
            backgroundDrawableData.setBlurDrawableData(blurDrawableData);
            SizedBitmapDrawable blurDrawable = (SizedBitmapDrawable) getBackground();
            blurDrawableData.setUri(blurDrawable.getUri());
            blurDrawableData.setBlurPercent(blurDrawable.getPower());
        } else {
            ColorDrawableData colorDrawableData = new ColorDrawableData();
            backgroundDrawableData.setColorDrawableData(colorDrawableData);
            colorDrawableData.setColor(color);
        }

        return action;
    }

    /**
     * Tries sources in turn. First the drawable's bitmap, where a FastBitmapDrawable's bitmap wins
     * if both checks match. Next the edit activity's bitmap, unless it is recycled. Last, a
     * synchronous load of the activity's undo URL, limited to the maximum image size on each side.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }
        if (getDrawable() instanceof FastBitmapDrawable) {
            bitmap = ((FastBitmapDrawable) getDrawable()).getBitmap();
        }

        if ((bitmap == null) && (Utils.getEditActivity(getContext()) instanceof EditActivity)) {
            Bitmap initial = Utils.getEditActivity(this).getBitmap();
            // A null or recycled activity bitmap is skipped, which leaves bitmap null so the
            // loader step below runs.
            if (initial == null || initial.isRecycled()) {
            } else {
                bitmap = initial;
            }
        }


        // This also catches a drawable bitmap that was already recycled. loadImageSync blocks the
        // calling thread until the decode finishes.
        if ((bitmap == null || bitmap.isRecycled()) && Utils.getEditActivity(getContext()) instanceof EditActivity) {
            String url = Utils.getEditActivity(getContext()).getUndoBitmapUrl();
            int maxSize = Utils.getImageMaxSize(getContext());

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            DisplayImageOptions options = builder.cacheInMemory(true)
                    .cacheOnDisk(true)
                    .extraForDownloader("initialLoad")
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(maxSize, maxSize), options);
        }
        return bitmap;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handler is null only after a detach, which also discarded the frame drawable. So the
        // thread is rebuilt and the remembered frame item is loaded again.
        if (frameLoadHandler == null) {
            frameLoadHandlerThread = new HandlerThread("farame_loader");
            frameLoadHandlerThread.start();
            frameLoadHandler = new Handler(frameLoadHandlerThread.getLooper());
            if (currentFrameItem != null) {
                setFrame(currentFrameItem);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow () {
        super.onDetachedFromWindow();
        // Uses the same monitor as setFrame and the loader task, so the frame is not swapped while
        // it is being recycled.
        synchronized (this) {
            recycleFrame();
            frameDrawable = null;
        }
        if (frameLoadHandlerThread != null) {
            // quit stops the looper, and any frame loads still queued never run.
            frameLoadHandlerThread.quit();
            frameLoadHandler = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    frameLoadHandlerThread.quitSafely();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas ){
        try {
            // The frame is stretched over the whole canvas after the image is drawn. Any Throwable
            // is printed and the draw pass ends early instead of propagating.
            super.onDraw(canvas);
            if (frameDrawable != null) {
                frameDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                frameDrawable.draw(canvas);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Uses view-local coordinates, so only the size matters here, not the position in the
        // parent.
        RectF currentRect = new RectF(0, 0, right - left, bottom - top);
        // The first layout fits the image. oldRect is set even when restoreScaleInit returns
        // false, for example when there is no bitmap yet.
        if (oldRect == null) {
            restoreScaleInit();
            oldRect = currentRect;
        } else {
            Matrix newMatrix = new Matrix();
            // Scales the existing placement to the new size. From 1000x1000 to 800x800, CENTER
            // gives a uniform scale of 0.8 from the origin, so the image keeps the same relative
            // position.
            newMatrix.setRectToRect(oldRect, currentRect, Matrix.ScaleToFit.CENTER);

            if (matrixController != null) {
                // postConcat applies the resize after all gesture transforms, in view coordinates.
                matrixController.matrix.postConcat(newMatrix);

                setImageMatrix(matrixController.matrix);
                invalidate();
            }
            oldRect = currentRect;
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the largest square that fits both offered sizes and ignores the spec modes. For
        // 1080x900, currentW is 900, which is less than 1080, so the result is 900x900. For
        // 720x1280, the width wins and the result is 720x720. The 1/1 factor keeps the ratio and
        // the +0.5 rounds.
        int widthMeasure = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasure = MeasureSpec.getSize(heightMeasureSpec);
        int w = 0;
        int h = 0;

        int currentW = (int)(heightMeasure * (1.0f / 1.0f) + 0.5);
        if (widthMeasure > currentW) {
            w = currentW;
            h = heightMeasure;
        } else {
            w = widthMeasure;
            h = (int)(widthMeasure * (1.0f / 1.0f) + 0.5);
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        );
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the view keeps getting the rest of each gesture after
        // ACTION_DOWN.
        if (matrixController != null) {
            matrixController.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Fits the whole bitmap centered in the view while keeping its aspect ratio, and resets the
     * controller to that matrix and to the bitmap's own rect. A 2000x1000 bitmap in a 900x900 view
     * scales by 0.45 to 900x450, shifted down by 225. It returns false when the drawable is not a
     * BitmapDrawable, or when the bitmap or view has zero size.
     */
    public boolean restoreScale() {
        if (getDrawable() == null)
            return false;

        if (getDrawable() instanceof BitmapDrawable == false)
            return false;

        Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        if (bitmap == null)
            return false;

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (w == 0 || h == 0)
            return false;

        int vH = getHeight();
        int vW = getWidth();

        if (vW == 0 || vH == 0)
            return false;

        RectF b = new RectF(0, 0, vW, vH);
        RectF rI = new RectF(0, 0, w, h);

        Matrix matrix = new Matrix();
        matrix.setRectToRect(rI, b, Matrix.ScaleToFit.CENTER);

        matrixController.setMatrix(matrix);
        matrixController.setInitialRect(rI);


        setImageMatrix(matrix);
        invalidate();
        return true;
    }

    /**
     * After restoreScale succeeds, the bitmap cast here is non-null. Images with a width/height
     * ratio from 0.85 to 1.15 are then shrunk to 80% around the view center. A 1000x1100 image
     * (ratio 0.909) shrinks; a 1600x1000 image (ratio 1.6) stays fitted.
     */
    public boolean restoreScaleInit() {

        if (!restoreScale())
            return false;

        Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        double currentScaleXY;

        currentScaleXY = w * 1.0000 / h;

        if (currentScaleXY < 0.85 || currentScaleXY > 1.15 ) {
            //only near-square images are scaled down
        } else {
            float scale = 0.8f; //80% init size

            float centerX = getWidth() * 1.0f / 2;
            float centerY = getHeight() * 1.0f / 2;

            matrixController.matrix.postScale(scale, scale, centerX, centerY);

            setImageMatrix(matrixController.matrix);
            invalidate();
        }
        return true;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Records the color so getAction can save it, and replaces any texture or blur background
        // with a plain ColorDrawable.
        this.color = color;
        super.setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * Clears the current frame at once, so no frame shows until the new one loads. It prefers the
     * middle URI and falls back to the large one when that is empty. When detached, it only stores
     * the item, and onAttachedToWindow reloads it.
     */
    public synchronized void setFrame(FrameItem frameItem) {
        currentFrameItem = frameItem;

        recycleFrame();
        frameDrawable = null;

        String middle = frameItem.getUriMiddle();
        if (TextUtils.isEmpty(middle)) {
            middle = frameItem.getUriLarge();
        }
        final String uri = middle;

        Handler handler = frameLoadHandler;
        if (handler == null) {
            return;
        }
        // Drops a pending load that has not started. A load already running finds it is stale when
        // it finishes.
        if (frameLoadRunnable != null) {
            handler.removeCallbacks(frameLoadRunnable);
        }
        frameLoadRunnable = new Runnable() {
            @Override
            public void run() {
                Drawable loaded = null;
                if (uri.endsWith("svg")) {
                    try {
                        SVG svg = SVG.getFromAsset(getContext().getAssets(), uri.replace("assets://", ""));
                        Picture picture = svg.renderToPicture();
                        loaded = new SvgDrawable(picture, svg.getDocumentWidth(), svg.getDocumentHeight());
                    } catch (SVGParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other URIs are decoded synchronously on the loader thread through the image
                    // loader.
                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        loaded = new BitmapDrawable(getResources(), bitmap);
                    }
                }
                synchronized (ImageViewTouchScaledSquare.this) {
                    // A result from a superseded task is thrown away, and its bitmap is recycled.
                    if (frameLoadRunnable == this) {
                        frameDrawable = loaded;
                    } else if (loaded instanceof BitmapDrawable) {
                        Utils.resycle(((BitmapDrawable) loaded).getBitmap());
                    }
                }
                // postInvalidate is used because this runs on the loader thread, not the UI
                // thread.
                postInvalidate();
            }
        };
        handler.post(frameLoadRunnable);
    }

}
