/*
 * Shows a photo in a square view where the user pans, rotates and scales it with touch, draws an
 * optional frame on top, and renders background, photo and frame into a new bitmap. Touch events
 * go to a matrix controller whose callbacks copy its matrix into the view and redraw. Layout fits
 * the photo on first pass and rescales the same matrix on later size changes. Frame images load on
 * a background HandlerThread. getCroppedImage finds the source bitmap, may downsample it, calls
 * applayBitmapCrop to draw the output, and on memory or argument errors reloads smaller copies;
 * getAction records the same state for the edit history.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.InstaSizeAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.BackgroundDrawableData;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.BlurDrawableData;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.ColorDrawableData;
import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.TextureDrawableData;
import com.torvirex.Camly.ui.edit.view.size.controller.MatrixControllerSingleAction;
import com.torvirex.Camly.ui.edit.view.size.model.FrameItem;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.Utils;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.IOException;

public class ImageViewTouchScaledSquare extends ImageView {

    /**
     * Fallback background colour: painted by applayBitmapCrop when the background is neither a
     * TextureDrawable nor a SizedBitmapDrawable, and saved by getAction; only setBackgroundColor
     * changes it.
     */
    private int color = Color.WHITE;


    /**
     * Owns the transform matrix; the view copies it into its image matrix after every gesture,
     * restore and layout change.
     */
    private MatrixControllerSingleAction matrixController;
    /**
     * Size from the last layout; null until the first layout, which is what triggers the initial
     * fit in onLayout.
     */
    private RectF oldRect = null;


    /**
     * Frame last passed to setFrame, saved by getAction so the frame choice goes into the history
     * action.
     */
    private FrameItem currentFrameItem;

    public ImageViewTouchScaledSquare(Context context, AttributeSet attrs) {
        super(context, attrs);

        // MATRIX scale type is required for setImageMatrix to position the drawable; other scale
        // types would ignore the controller's matrix.
        setScaleType(ScaleType.MATRIX);

        // Each override lets the base controller update its matrix first, then pushes that matrix
        // into the view and redraws, so the picture follows the fingers.
        matrixController = new MatrixControllerSingleAction(context) {
            @Override
            public void onRotation(double delta, Point center, Point fingerPosition) {
                super.onRotation(delta, center, fingerPosition);
                ImageViewTouchScaledSquare.this.setImageMatrix(ImageViewTouchScaledSquare.this.matrixController.matrix);
                ImageViewTouchScaledSquare.this.invalidate();
            }

            @Override
            public void onScale(float scaleX, float scaleY) {
                super.onScale(scaleX, scaleY);
                ImageViewTouchScaledSquare.this.setImageMatrix(ImageViewTouchScaledSquare.this.matrixController.matrix);
                ImageViewTouchScaledSquare.this.invalidate();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean ret = super.onScroll(e1, e2, distanceX, distanceY);
                ImageViewTouchScaledSquare.this.setImageMatrix(ImageViewTouchScaledSquare.this.matrixController.matrix);
                ImageViewTouchScaledSquare.this.invalidate();
                return ret;
            }
        };

        // One worker thread for frame loading, so SVG parsing and synchronous image loads run off
        // the UI thread; it is quit in onDetachedFromWindow.
        frameLoadHandlerThread = new HandlerThread("farame_loader");
        frameLoadHandlerThread.start();
        frameLoadHandler = new Handler(frameLoadHandlerThread.getLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces software rendering for this view from API 11 upward, so both the image and
            // the frame drawable are drawn by a software canvas.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }


    /**
     * Result is whatever getCroppedImage returns, so it can be null.
     */
    public Bitmap applay() {
        Bitmap bitmap = getCroppedImage();

        return bitmap;
    }

    /**
     * Describes one render: the source bitmap size, the output bitmap size and the matrix that
     * maps source pixels onto the output.
     */
    public static class CropData {
        public RectF from = new RectF(0f, 0f, 1f, 1f);
        public RectF to = new RectF(0f, 0f, 1f, 1f);
        public Matrix matrix = new Matrix();
    }

    /**
     * Computes the same CropData as applayBitmapCrop from given rects and a matrix, without
     * needing a bitmap or drawing anything. displayRect plays the role of the view bounds, and
     * initialRect that of the source bitmap size.
     */
    public static CropData createCropData(RectF initialRect, RectF displayRect, Matrix imageMatrix) {
        Matrix imageMatrixT = new Matrix();
        RectF bitmapRect;
        RectF outRect = new RectF(displayRect);
        RectF inRect = new RectF(initialRect);

        float componentWidth = outRect.width();
        float componentHeight = outRect.height();

        float imageDrawableWidth = inRect.width();
        float imageDrawableHeight = inRect.height();

        int imageWidth = (int) imageDrawableWidth;
        int imageHeight = (int) imageDrawableHeight;

        bitmapRect = new RectF(0f, 0f, imageWidth, imageHeight);

        // Ratio of the truncated integer size to the float size: exactly 1 for whole-number rects
        // such as 1000x800, slightly under 1 otherwise.
        float scaleInit = Math.min(bitmapRect.width() * 1.0f / imageDrawableWidth, bitmapRect.height() * 1.0f / imageDrawableHeight);

        imageMatrixT.set(imageMatrix);
        imageMatrixT.preScale(1.0f / scaleInit, 1.0f / scaleInit);


        Matrix imageMatrixTT = new Matrix();
        // The inverse maps view coordinates back to source pixels, so after mapRect outRect is the
        // visible area measured in source pixels. If the matrix cannot be inverted, Matrix.invert
        // returns false and leaves the identity, so outRect stays the display rect.
        imageMatrixT.invert(imageMatrixTT);
        imageMatrixTT.mapRect(outRect);

        bitmapRect.top -= outRect.top;
        bitmapRect.bottom -= outRect.top;
        bitmapRect.left -= outRect.left;
        bitmapRect.right -= outRect.left;

        Paint cropPaint = new Paint();
        cropPaint.setAntiAlias(true);
        cropPaint.setDither(true);
        cropPaint.setFilterBitmap(true);

        RectF frameRect = new RectF(0, 0, componentWidth, componentHeight);
        RectF targetRect = new RectF(outRect);

        // Factor from view coordinates to output coordinates. Example: 500x500 display, image
        // matrix scale 0.5 with no rotation, so outRect is 1000x1000 and deltaScale =
        // max(1000/500, 1000/500) = 2.
        float deltaScale = Math.max(targetRect.width() / frameRect.width(), targetRect.height() / frameRect.height());

        Matrix imageMatrixTTT = new Matrix(imageMatrixT);
        // postScale also scales the matrix's translation, so every source pixel lands at its
        // on-screen position times deltaScale; in the example, at twice the view position inside a
        // 1000x1000 output.
        imageMatrixTTT.postScale(deltaScale, deltaScale);

        RectF fromRect = new RectF(0f, 0f, bitmapRect.width(), bitmapRect.height());
        RectF toRect = new RectF(0f, 0f, outRect.width(), outRect.height());

        CropData data = new CropData();
        data.from = fromRect;
        data.to = toRect;
        data.matrix = new Matrix(imageMatrixTTT);

        return data;
    }


    /**
     * Renders background, photo and frame into a new bitmap whose size is the view's visible area
     * in source pixels. initialRect is the photo's size before any downsampling, so scaleInit
     * corrects for a reduced bitmap. Example: a 4000x3000 original reduced to 2000x1500 gives
     * scaleInit 0.5, and preScale(2) makes the small bitmap cover the same view area the original
     * did. It also stores the resulting CropData and returns null only when bitmap is null.
     */
    public Bitmap applayBitmapCrop(Bitmap bitmap, RectF initialRect) {


        Bitmap cropedBitmap = null;

        if (bitmap != null) {


            RectF bitmapRect;
            // Starts as the view bounds; it becomes the output size after the inverse mapping
            // below.
            RectF outRect = new RectF(0f, 0f, getWidth(), getHeight());
            RectF inRect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());

            int imageWidth = (int) inRect.width();
            int imageHeight = (int) inRect.height();

            // draw the original image
            bitmapRect = new RectF(0, 0, imageWidth, imageHeight);

            float scaleInit = Math.min(bitmapRect.width() * 1.0f / initialRect.width(), bitmapRect.height() * 1.0f / initialRect.height());

            Matrix imageMatrixT = new Matrix(getImageMatrix());
            imageMatrixT.preScale(1.0f / scaleInit, 1.0f / scaleInit);


            Matrix imageMatrixTT = new Matrix();
            imageMatrixT.invert(imageMatrixTT);
            // outRect now holds the visible view area in original-photo pixels; its width and
            // height become the output bitmap size.
            imageMatrixTT.mapRect(outRect);

            bitmapRect.top -= outRect.top;
            bitmapRect.bottom -= outRect.top;
            bitmapRect.left -= outRect.left;
            bitmapRect.right -= outRect.left;


            /**
             * draw in bitmap
             */

            cropedBitmap = Bitmap.createBitmap((int) outRect.width(), (int) outRect.height(), Bitmap.Config.ARGB_8888);

            // Filtering and anti-aliasing smooth the photo when the matrix scales or rotates it
            // onto the output.
            Paint cropPaint = new Paint();
            cropPaint.setAntiAlias(true);
            cropPaint.setDither(true);
            cropPaint.setFilterBitmap(true);

            Canvas cropCanvas = new Canvas(cropedBitmap);

            // The background is painted first so the photo covers it. A texture uses its own
            // drawForResult and a SizedBitmapDrawable is stretched to the output size. Any other
            // background, including the ColorDrawable from setBackgroundColor, becomes a plain
            // fill with color.
            if (getBackground() instanceof TextureDrawable) {
                TextureDrawable teD = (TextureDrawable) getBackground();
                teD.setBounds(0, 0, (int) Math.ceil(outRect.width()), (int) Math.ceil(outRect.height()));
                teD.drawForResult(cropCanvas);
            } else if (getBackground() instanceof SizedBitmapDrawable) {
                getBackground().setBounds(0, 0, (int) Math.ceil(outRect.width()), (int) Math.ceil(outRect.height()));
                getBackground().draw(cropCanvas);
            } else {
                cropCanvas.drawColor(color);
            }

            RectF frameRect = new RectF(0, 0, getWidth(), getHeight());
            RectF targetRect = new RectF(outRect);

            // Same view-to-output factor as in createCropData: the ratio of output size to view
            // size.
            float deltaScale = Math.max(targetRect.width() / frameRect.width(), targetRect.height() / frameRect.height());

            Matrix imageMatrixTTT = new Matrix(imageMatrixT);
            imageMatrixTTT.postScale(deltaScale, deltaScale);

            // Draws the photo with the view's transform scaled to output size, so the output
            // reproduces what the view shows at higher resolution.
            cropCanvas.drawBitmap(bitmap, imageMatrixTTT, cropPaint);

            RectF fromRect = new RectF(0f, 0f, bitmapRect.width(), bitmapRect.height());
            RectF toRect = new RectF(0f, 0f, outRect.width(), outRect.height());

            CropData data = new CropData();
            data.from = fromRect;
            data.to = toRect;
            data.matrix = new Matrix(imageMatrixTTT);
            // Keeps the mapping of this render in the cropData field.
            cropData = data;

            // The frame is drawn last, stretched over the whole output. A failure here is printed
            // and the bitmap is returned without the frame.
            if (frameDrawable != null) {
                try {
                    frameDrawable.setBounds(0, 0, cropedBitmap.getWidth(), cropedBitmap.getHeight());
                    frameDrawable.draw(cropCanvas);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
        return cropedBitmap;
    }

    /**
     * Builds a history action from the current state: view rect, image matrix, source size, frame
     * and background. The background type is chosen in the same order applayBitmapCrop uses to
     * paint it.
     */
    public BaseAction getAction() {
        InstaSizeAction action = new InstaSizeAction();

        action.setContext(getContext());
        action.setViewRect(new RectF(0, 0, getWidth(), getHeight()));
        action.setViewImageMatrix(getImageMatrix());
        // getBitmap may load the image synchronously from the undo URL when no bitmap is at hand.
        Bitmap bitmap = getBitmap();
        if (bitmap != null) {
            // The initial rect is left unset when no bitmap could be found.
            action.setViewInitialRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        }
        action.setFrameItem(currentFrameItem);

        BackgroundDrawableData backgroundDrawableData = new BackgroundDrawableData();
        action.setBackgroundDrawableData(backgroundDrawableData);

        if (getBackground() instanceof TextureDrawable) {
            TextureDrawableData textureDrawableData = new TextureDrawableData();
            backgroundDrawableData.setTextureDrawableData(textureDrawableData);

            TextureDrawable teD = (TextureDrawable) getBackground();
            textureDrawableData.setRepeat(teD.getBackgroundItem().getRepeatCount());
            textureDrawableData.setUri(teD.getBackgroundItem().getUriLarge());

        } else if (getBackground() instanceof SizedBitmapDrawable) {
            BlurDrawableData blurDrawableData= new BlurDrawableData();
            backgroundDrawableData.setBlurDrawableData(blurDrawableData);

            SizedBitmapDrawable sizedDrawable = (SizedBitmapDrawable) getBackground();
            blurDrawableData.setUri(sizedDrawable.getUri());
            blurDrawableData.setBlurPercent(sizedDrawable.getPower());
        } else {
            ColorDrawableData colorDrawableData = new ColorDrawableData();
            backgroundDrawableData.setColorDrawableData(colorDrawableData);

            colorDrawableData.setColor(color);
        }
        return action;
    }





    /**
     * Holds the CropData of the last applayBitmapCrop call; it starts as unit rects and an
     * identity matrix.
     */
    private CropData cropData = new CropData();

    /**
     * Produces the final image. It fetches the source bitmap and, when the photo is shown smaller
     * than the view, downsamples it to the resolution actually visible before rendering with
     * applayBitmapCrop. On OutOfMemoryError or IllegalArgumentException it clears caches and
     * retries with smaller reloads. Returns null when no bitmap is available or every attempt
     * fails.
     */
    public Bitmap getCroppedImage() {
        Bitmap croppedImage = null;

        try {

            RectF rect = new RectF();
            Bitmap bitmap = null;


            try {

                bitmap = getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    return null;
                }

                // rect keeps the size before downsampling; applayBitmapCrop needs it to keep the
                // output at the original geometry.
                rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                /**
                 * Scale bitmap if needed
                 */
                try {

                    // The view bounds mapped through the inverse matrix give the visible area in
                    // bitmap pixels.
                    RectF rectInner = new RectF(0, 0, getWidth(), getHeight());

                    Matrix imageMatrix = new Matrix(getImageMatrix());

                    Matrix imageMatrixInvert = new Matrix();
                    imageMatrix.invert(imageMatrixInvert);

                    imageMatrixInvert.mapRect(rectInner);

                    // scale > 1 means the visible area spans more bitmap pixels than the bitmap
                    // has, so the photo appears smaller than the view. Example: a 2000x1000 bitmap
                    // at matrix scale 0.25 in a 1000x1000 view gives rectInner 4000x4000 and scale
                    // = min(2, 4) = 2, so the bitmap shrinks to 1000x500.
                    float scale = Math.min(rectInner.width() * 1.0f / bitmap.getWidth(), rectInner.height() * 1.0f / bitmap.getHeight());

                    if (scale > 1) {
                        int h = Math.round(bitmap.getHeight() * 1.0f / scale);
                        int w = Math.round(bitmap.getWidth() * 1.0f / scale);

                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                        // Recycles the source only when a separate scaled copy was actually
                        // created, so the bitmap kept in use is never recycled.
                        if (bitmap != scaledBitmap && scaledBitmap != null && !scaledBitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        bitmap = scaledBitmap;
                    }
                } catch (Throwable e) {
                    // If downsampling fails, the render proceeds with the unscaled bitmap.
                    e.printStackTrace();
                }

                /**
                 * create croped bitmap
                 */

                Bitmap cropedBitmap = applayBitmapCrop(bitmap, rect);

                // The result cannot be null here because bitmap was checked non-null above.
                Log.e("TAG", "insta bitmap " + cropedBitmap.getWidth() + "x" + cropedBitmap.getHeight());

                Canvas cropCanvas = new Canvas(cropedBitmap);

                croppedImage = cropedBitmap;
            } catch (OutOfMemoryError e3) {
                // Frees the image-loader memory cache and the SVG cache and requests a GC before
                // retrying at a smaller size.
                ImageLoader.getInstance().clearMemoryCache();
                SvgHash.getInstance().getMap().clear();
                System.gc();


                DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .extraForDownloader("initialLoadCollage")
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();

                // retry with a progressively smaller image until it fits in memory
                for (int i = 6; i < 100; i++) {

                    // Frees the bitmap from the failed attempt or from the earlier pass before
                    // loading the next, smaller copy.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    try {
                        String bitmapUrl = ((EditActivity) getContext()).getUndoBitmapUrl();
                        // The size limit shrinks on each pass: i = 6 gives 5/6 of the maximum, i =
                        // 10 one half, i = 99 about one twentieth. Passes run for i = 6 to 99 (94
                        // in all); if every pass fails, control falls through and null is
                        // returned.
                        int maxSize = ((Utils.getImageMaxSize(getContext())) * 5) / i;
                        bitmap = ImageLoader.getInstance().loadImageSync(bitmapUrl, new ImageSize(maxSize, maxSize), displayOptions);
                        // The first successful render ends the method. rect still has the original
                        // size, so scaleInit scales the smaller reload back up to the original
                        // geometry. A null load makes applayBitmapCrop return null, and that null
                        // is returned.
                        return applayBitmapCrop(bitmap, rect);
                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        System.gc();
                    } catch (IllegalArgumentException e2) {
                        e2.printStackTrace();
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        System.gc();
                    }
                }


            } catch (IllegalArgumentException e3) {
                // Same recovery as the out-of-memory path: clear caches, then retry with shrinking
                // reloads.
                ImageLoader.getInstance().clearMemoryCache();
                SvgHash.getInstance().getMap().clear();
                System.gc();


                DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .extraForDownloader("initialLoadCollage")
                        .considerExifParams(true)
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();

                for (int i = 6; i < 100; i++) {

                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }

                    try {
                        String bitmapUrl = ((EditActivity) getContext()).getUndoBitmapUrl();
                        int maxSize = ((Utils.getImageMaxSize(getContext())) * 5) / i;
                        bitmap = ImageLoader.getInstance().loadImageSync(bitmapUrl, new ImageSize(maxSize, maxSize), displayOptions);
                        return applayBitmapCrop(bitmap, rect);
                    } catch (OutOfMemoryError e2) {
                        e2.printStackTrace();
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        System.gc();
                    } catch (IllegalArgumentException e2) {
                        e2.printStackTrace();
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        System.gc();
                    }
                }

            }
        } catch (Throwable e) {
            // Any other failure is printed and croppedImage is returned, which is null unless the
            // main render finished.
            e.printStackTrace();
        }


        return croppedImage;
    }




    /**
     * Frame overlay, assigned on the loader thread and read in onDraw and applayBitmapCrop; null
     * means no frame.
     */
    private Drawable frameDrawable;
    private Handler frameLoadHandler;
    private HandlerThread frameLoadHandlerThread;
    /**
     * Last posted load, kept so setFrame can cancel it if it has not started yet.
     */
    private Runnable frameLoadRunnable;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The frame bitmap is recycled and the loader thread stopped when the view leaves the
        // window; the thread is created only in the constructor.
        recycleFrame();
        if (frameLoadHandlerThread != null) {
            frameLoadHandlerThread.quit();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    frameLoadHandlerThread.quitSafely();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * frameItem must be non-null. The old frame bitmap is recycled and the field cleared before
     * the new frame loads, so draws in between show no frame. The middle-size URI is used, or the
     * large one when it is empty.
     */
    public void setFrame(FrameItem frameItem) {

        this.currentFrameItem = frameItem;

        recycleFrame();
        frameDrawable = null;

        String uri = frameItem.getUriMiddle();
        if (TextUtils.isEmpty(uri)) {
            uri = frameItem.getUriLarge();
        }

        String finalUri = uri;

        if (frameLoadHandler != null) {
            // Removes a load still waiting in the queue so only the latest selection runs; a load
            // already running is not stopped.
            if (frameLoadRunnable != null) {
                frameLoadHandler.removeCallbacks(frameLoadRunnable);
            }

            frameLoadRunnable = new Runnable() {
                @Override
                public void run() {
                    if (finalUri.endsWith("svg")) {
                        try {
                            SVG svg = SVG.getFromAsset(getContext().getAssets(), finalUri.replace("assets://", ""));
                            Picture picture = svg.renderToPicture();

                            frameDrawable = new SvgDrawable(picture, svg.getDocumentWidth(), svg.getDocumentHeight());
                        } catch (SVGParseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Bitmap shape = ImageLoader.getInstance().loadImageSync(finalUri);
                        if (shape != null && !shape.isRecycled()) {
                            frameDrawable = new BitmapDrawable(getResources(), shape);
                        }
                    }

                    // postInvalidate is used because this runs on the loader thread, not the UI
                    // thread.
                    ImageViewTouchScaledSquare.this.postInvalidate();
                }
            };

            frameLoadHandler.post(frameLoadRunnable);
        }
    }

    /**
     * Only bitmap-backed frames hold a bitmap to recycle; an SVG frame is simply dropped.
     */
    private void recycleFrame() {
        if (frameDrawable instanceof BitmapDrawable) {
            Utils.resycle(((BitmapDrawable) frameDrawable).getBitmap());
        }
    }

    /**
     * Looks for a bitmap in order: the view's BitmapDrawable or FastBitmapDrawable, the activity's
     * bitmap if not recycled, then a synchronous load from the undo URL up to the maximum image
     * size. The last step casts the context to EditActivity and blocks the calling thread, and its
     * result may still be null.
     */
    private Bitmap getBitmap() {
        Bitmap bitmap = null;

        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable imgD = (BitmapDrawable) getDrawable();
            bitmap = imgD.getBitmap();
        }

        if (getDrawable() instanceof FastBitmapDrawable) {
            FastBitmapDrawable imgD = (FastBitmapDrawable) getDrawable();
            bitmap = imgD.getBitmap();
        }

        if (bitmap == null && getContext() instanceof EditActivity) {
            EditActivity activity = (EditActivity) getContext();
            Bitmap originalBitmap = activity.getBitmap();
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                bitmap = originalBitmap;
            }
        }


        if (bitmap == null || bitmap.isRecycled()) {
            EditActivity activity = (EditActivity) getContext();
            String bitmapUrl = activity.getUndoBitmapUrl();
            int maxSize = Utils.getImageMaxSize(getContext());

            DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .extraForDownloader("initialLoad")
                    .considerExifParams(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();


            bitmap = ImageLoader.getInstance().loadImageSync(bitmapUrl, new ImageSize(maxSize, maxSize), displayOptions);
        }


        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (matrixController != null) {
            // Every event goes to the controller, and returning true claims the whole gesture
            // sequence for this view.
            matrixController.onTouchEvent(event);
        }

        return true;
    }

    /**
     * Fits the whole bitmap into the view, centred, and resets the controller's matrix and initial
     * rect to that fit. Example: a 2000x1000 bitmap in a 500x500 view scales by 0.25 to 500x250,
     * offset 125 down. Returns false when the drawable is not a BitmapDrawable or the bitmap or
     * view has a zero size.
     */
    public boolean restoreScale() {

        boolean result = true;
        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {

            BitmapDrawable imgD = (BitmapDrawable) getDrawable();
            Bitmap bitmap = imgD.getBitmap();

            if (bitmap != null) {

                int imageWidth = bitmap.getWidth();
                int imageHeight = bitmap.getHeight();
                int height = getHeight();
                int width = getWidth();

                if (imageWidth != 0 && imageHeight != 0 && width != 0 && height != 0) {


                    RectF finalRectFIm = new RectF(0, 0, width, height);
                    RectF initialRectFIm = new RectF(0, 0, imageWidth, imageHeight);

                    Matrix matrixFitIm = new Matrix();
                    matrixFitIm.setRectToRect(initialRectFIm, finalRectFIm, Matrix.ScaleToFit.CENTER);

                    matrixController.setMatrix(matrixFitIm);
                    matrixController.setInitialRect(initialRectFIm);

                    setImageMatrix(matrixFitIm);
                    invalidate();

                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        } else {
            result = false;
        }


        return result;
    }

    /**
     * Like restoreScale, but shrinks nearly square photos to 80% about the view centre. Example:
     * 1000x1100 gives a ratio of about 0.91, inside 0.85 to 1.15, so it shrinks; 1000x1500 gives
     * about 0.67 and keeps the full fit.
     */
    public boolean restoreScaleInit() {


        boolean result = restoreScale();

        if (!result) {
            return result;
        }

        // This cast cannot fail because restoreScale returns true only for a BitmapDrawable with a
        // non-null bitmap.
        BitmapDrawable imgD = (BitmapDrawable) getDrawable();
        Bitmap bitmap = imgD.getBitmap();

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        float percent = 0.80f;
        double maxP = 1.15d;
        double minP = 0.85d;

        // shrink nearly square images so they don't fill the whole view
        double sp = imageWidth * 1.0d / imageHeight;
        if (sp >= minP && sp <= maxP) {
            float px = getWidth() * 1.0f / 2;
            float py = getHeight() * 1.0f / 2;

            matrixController.matrix.postScale(percent, percent, px, py);
            setImageMatrix(matrixController.matrix);
            invalidate();
        }

        return result;
    }

    /**
     * Stores the colour for rendering and history and replaces any texture or blur background with
     * a plain ColorDrawable.
     */
    public void setBackgroundColor(int color) {
        this.color = color;

        super.setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * The frame is painted over the photo and stretched to the canvas; any error while drawing is
     * printed and the frame is skipped for that pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try {

            super.onDraw(canvas);
            if (frameDrawable != null) {
                frameDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                frameDrawable.draw(canvas);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The parent runs its own layout first; the controller's matrix is then adapted to the new
        // size below.
        super.onLayout(changed, left, top, right, bottom);

        RectF newSize = new RectF(0, 0, right - left, bottom - top);

        // On the first layout the photo is fitted; oldRect is set even when the fit fails, for
        // example when no drawable is set yet.
        if (oldRect == null) {
            restoreScaleInit();
            oldRect = newSize;
        } else {
            RectF old = oldRect;

            Matrix matrix = new Matrix();
            // Maps the old view size onto the new one, so a 500x500 to 1000x1000 change scales the
            // matrix by 2 and the same part of the photo stays visible.
            matrix.setRectToRect(old, newSize, Matrix.ScaleToFit.CENTER);

            if (matrixController != null) {
                matrixController.matrix.postConcat(matrix);
                setImageMatrix(matrixController.matrix);
                invalidate();
            }

            oldRect = newSize;
        }


    }

    /**
     * Makes the view square, with a side equal to the smaller of the two given sizes; mScale of 1
     * keeps the aspect at 1:1, and adding 0.5 rounds. Example: 1080 wide by 1500 high becomes
     * 1080x1080.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        float mScale = 1.0f;

        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int calculatedWidth;
        int calculatedHeight;

        if (originalWidth > (int) (originalHeight * mScale + 0.5)) {
            calculatedWidth = (int) (originalHeight * mScale + 0.5);
            calculatedHeight = originalHeight;
        } else {
            calculatedHeight = (int) (originalWidth / mScale + 0.5);
            calculatedWidth = originalWidth;
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }


}
