/*
 * Shows a square preview of a background item and can build a tiled full-size texture from it.
 * setBackgroundItem stores the item, tags the view with it and picks a loader by the preview URI
 * suffix. SVG previews are parsed from assets on a background Scheduler. Raster previews are
 * decoded from the image loader's disk cache under uri + "_scaled", or loaded normally and then
 * saved under that key for next time. Each background path posts back to the main looper and
 * applies its result only if the item has not changed since the request. onDraw crops the drawable
 * to a centred square and adds a star badge for items that are not free.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

public class TextureView extends AppCompatImageView {

    private BackgroundItem backgroundItem;
    /**
     * Memory cache only, with decoding downsampled by a power-of-two sample size.
     */
    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
    private Drawable startDrawable;
    private float cornerRadius;
    /**
     * Preview side in dp; showPng converts it to pixels and doubles it to get the requested bitmap
     * size.
     */
    public static final int SIZE = 25;

    private int starSize = 10, starPadding = 10;

    /**
     * Runs decoding and SVG parsing; when none is injected, each show method falls back to the
     * shared computation scheduler on first use.
     */
    private Scheduler executorService;

    public TextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextureView(Context context) {
        super(context);
        init();
    }

    /**
     * Moves rect so its centre matches the centre of the whole view, ignoring padding, without
     * changing its size. Example: a 60x60 rect at the origin in a 100x100 view shifts by 20 to
     * (20,20,80,80).
     */
    private void centerize(RectF rect) {
        int paddingWidth = (int) (getWidth() - rect.width()) / 2;
        int paddingHeight = (int) (getHeight() - rect.height()) / 2;
        rect.left += paddingWidth;
        rect.right += paddingWidth;
        rect.top += paddingHeight;
        rect.bottom += paddingHeight;
    }

    /**
     * Lets the image loader display the URI into this view at a viewSize square. On completion it
     * saves the decoded bitmap to the disk cache under the cached key, so the next showPng takes
     * the cached-file path. Save errors are printed and otherwise ignored.
     */
    private void generateFile(String uri, int viewSize, final String imageUriCached) {
        SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && !loadedImage.isRecycled()) {
                    try {
                        ImageLoader.getInstance().getDiskCache().save(imageUriCached, loadedImage);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        ImageLoader.getInstance().displayImage(uri, new ImageViewAwareCenter(this, viewSize, viewSize),
                displayOptions, listener);
    }

    private void init() {
        // Star badge for items that are not free; its intrinsic width becomes the badge size.
        startDrawable = getContext().getResources().getDrawable(R.drawable.edit_shop_stickers_start);
        cornerRadius = Utils.dpToPx(5, getContext());

        // Zero padding puts the badge flush in the top-right corner.
        starPadding = (int) Utils.dpToPx(0, getContext());
        starSize = startDrawable.getIntrinsicWidth();

        int padding = (int) Utils.dpToPx(5, getContext());
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.CENTER_INSIDE);

        // Errors from switching to a software layer are printed so construction still completes.
        try {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    private void showGeneratedFile(final File file) {
        // Captured at request time and compared by identity on the main thread, so a result that
        // arrives after the view is given another item is dropped.
        final BackgroundItem requestedItem = backgroundItem;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler thread; if decoding fails, bitmap is null and nothing is
                // applied.
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && !bitmap.isRecycled() && requestedItem == backgroundItem) {
                            setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }
                    }
                });
            }
        };
        if (executorService == null) {
            executorService = Schedulers.computation();
        }
        executorService.scheduleDirect(run);
    }

    private void showPng(String uri) {
        // The dp value is truncated to int before doubling; for example 25dp at density 2 gives
        // 50px, so a 100px square is requested.
        int viewSize = (int) Utils.dpToPx(SIZE, getContext()) * 2;
        final String imageUriCached = uri + "_scaled";
        File file = ImageLoader.getInstance().getDiskCache().get(imageUriCached);

        if (file != null && file.exists()) {
            showGeneratedFile(file);

        } else {
            generateFile(uri, viewSize, imageUriCached);
        }
    }

    private void showSvg(final String uriPreview) {
        final BackgroundItem requestedItem = backgroundItem;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // Asset paths are relative, so the scheme prefix is stripped before lookup.
                    String path = uriPreview.replace("assets://", "");
                    SVG svg = SVG.getFromAsset(getContext().getAssets(), path);
                    final Picture picture = svg.renderToPicture();
                    final SvgDrawable pictureDrawable = new SvgDrawable(picture, svg.getDocumentWidth(), svg.getDocumentHeight());

                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (requestedItem == backgroundItem) {
                                setImageDrawable(pictureDrawable);
                            }
                        }
                    });

                } catch (SVGParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        if (executorService == null) {
            executorService = Schedulers.computation();
        }
        executorService.scheduleDirect(run);
    }

    public BackgroundItem getBackgroundItem() {
        return backgroundItem;
    }

    /**
     * Requires a bound backgroundItem and builds the texture from whichever kind of drawable the
     * preview currently holds. The bitmap case fetches the large image with a blocking synchronous
     * load. The SVG case rasterises one tile for display and keeps a vector copy for
     * drawForResult. If the drawable is neither kind, the returned texture has no tile and draws
     * nothing.
     */
    public Drawable getDrawableTexture(int width) {
        TextureDrawable drawable = new TextureDrawable();
        drawable.setBackgroundItem(backgroundItem);
        int repeatCount = backgroundItem.getRepeatCount();
        drawable.setRepeatCopunt(repeatCount);

        if (getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(backgroundItem.getUriLarge());
            drawable.setDrawable(new BitmapDrawable(getResources(), bitmap));

        }

        if (getDrawable() instanceof SvgDrawable) {
            SvgDrawable svgDrawable = (SvgDrawable) getDrawable();

            // Example: width 1000 with 4 repeats gives a 250px tile, and a 100x200 SVG then gives
            // a 500px height.
            int itemWidth = (int) Math.ceil(width * 1d / repeatCount);
            int itemHeight = (int) Math.ceil(itemWidth * 1d * svgDrawable.getIntrinsicHeight() / svgDrawable.getIntrinsicWidth());

            Bitmap bitmap = null;

            // Rasterize one tile, halving its size on each out-of-memory failure
            for (int i = 0; i < 10; i++) {
                double tileWidth = itemWidth * 1d;
                try {
                    itemHeight = (int) Math.ceil(tileWidth * svgDrawable.getIntrinsicHeight() / svgDrawable.getIntrinsicWidth());
                    bitmap = Bitmap.createBitmap(itemWidth, itemHeight, Bitmap.Config.ARGB_8888);
                    break;
                } catch (OutOfMemoryError er) {
                    er.printStackTrace();
                    itemWidth /= 2;
                } catch (Throwable e) {
                    return new SvgDrawable(svgDrawable);
                }
            }
            // Sizes the SVG to the final tile so it fills the bitmap exactly.
            svgDrawable.setBounds(0, 0, itemWidth, itemHeight);

            Canvas canvas = new Canvas(bitmap);
            svgDrawable.draw(canvas);

            drawable.setDrawable(new BitmapDrawable(getResources(), bitmap));
            // A vector copy lets drawForResult tile at output resolution instead of scaling the
            // raster tile.
            drawable.setDrawableForResult(new SvgDrawable(svgDrawable));
        }

        return drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // super.onDraw is not called, so the ImageView's own scale-type drawing is replaced by
        // this square crop. Any error is printed and the frame is left as drawn so far.
        try {
            Drawable backround = getBackground();
            backround.draw(canvas);

            Drawable drawable = getDrawable();
            if (drawable != null) {

                // The square's side is the smaller of the padded width and padded height; both the
                // square and the drawable's intrinsic rect are then centred in the view.
                int height = getHeight() - getPaddingTop() - getPaddingBottom();
                int squareWidth = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), height);
                RectF rectCurrent = new RectF(0, 0, squareWidth, squareWidth);
                RectF drawRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

                centerize(rectCurrent);
                centerize(drawRect);
                RectF viewport = Utils.getOuterRect(rectCurrent, drawRect);

                canvas.save();
                // Clipping to the square crops whatever part of the viewport lies outside it.
                canvas.clipRect(rectCurrent);

                // The drawable's previous bounds are saved and restored so this temporary
                // placement does not leak out of onDraw.
                Rect bounds = drawable.getBounds();
                drawable.setBounds((int) viewport.left, (int) viewport.top, (int) viewport.right, (int) viewport.bottom);
                drawable.draw(canvas);

                drawable.setBounds(bounds);
                canvas.restore();
            }

            if (backgroundItem != null && !backgroundItem.isFree()) {
                // Example: width 100, starSize 24 and padding 0 give bounds (76,0,100,24).
                startDrawable.setBounds(getWidth() - starPadding - starSize, starPadding, getWidth() - starPadding, starPadding + starSize);
                startDrawable.draw(canvas);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public void setBackgroundItem(BackgroundItem backgroundItem) {
        this.backgroundItem = backgroundItem;
        // The tag carries the item, so code holding only the view can find it.
        setTag(backgroundItem);
        showBackgroundItem(backgroundItem);
    }

    public void setExecutorService(Scheduler executorService) {
        this.executorService = executorService;
    }

    public void showBackgroundItem(BackgroundItem backgroundItem) {
        String uriPreview = backgroundItem.getUriPreview();

        // The test is case-sensitive on the raw URI; anything not ending in "svg" goes through the
        // raster path.
        if (uriPreview.endsWith("svg")) {
            showSvg(uriPreview);
        } else {
            showPng(uriPreview);
        }
    }
}
