/*
 * Builds a picture sticker's bitmap drawable in the constructor: load turns name into a uri,
 * fetches the bitmap synchronously through the image loader and, when rotation asks for it,
 * returns a turned copy. The whole load runs on the calling thread, which ImageViewRotate keeps
 * off the main thread. When nothing loads, the drawable and image rect are left untouched.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

/**
 * A picture sticker: the image at name (an asset path or an uri) loaded at most pngItemSize large,
 * turned by rotation degrees.
 */
public class PngItem extends ControllerItem {

    public PngItem(String name, Context context, View imageViewRotate) {
        this(name, context, imageViewRotate, 0, null, null);
    }

    public PngItem(String name, Context context, View imageViewRotate, Integer rotation) {
        this(name, context, imageViewRotate, rotation, null, null);
    }

    public PngItem(String name, Context context, View imageViewRotate, Integer rotation, PointF pngItemSize) {
        this(name, context, imageViewRotate, rotation, pngItemSize, null);
    }

    public PngItem(String name, Context context, View imageViewRotate, Integer rotation, PointF pngItemSize, String xfermodeString) {
        super(context, imageViewRotate);
        this.name = name;
        // May be null, which load treats as no turn.
        this.rotation = rotation;
        this.pngItemSize = pngItemSize;
        this.xfermodeString = xfermodeString;
        Bitmap bitmap = load();
        if (bitmap != null) {
            drawable = new BitmapDrawable(context.getResources(), bitmap);
            updateImageRect();
        }
    }

    private Bitmap load() {
        String uri = name.contains("://") ? name : "assets://" + name;
        // With pngItemSize, the loader is given that width and height as the target size.
        Bitmap loaded = pngItemSize != null
                ? ImageLoader.getInstance().loadImageSync(uri, new ImageSize((int) pngItemSize.x, (int) pngItemSize.y))
                : ImageLoader.getInstance().loadImageSync(uri);
        // No turn for a failed load, a null rotation or any multiple of 360, such as 0 or -720.
        if (loaded == null || rotation == null || rotation % 360 == 0) return loaded;
        Matrix turn = new Matrix();
        turn.setRotate(rotation);
        // Filtered copy; a quarter turn swaps the sides, so 200x100 becomes 100x200.
        return Bitmap.createBitmap(loaded, 0, 0, loaded.getWidth(), loaded.getHeight(), turn, true);
    }
}
