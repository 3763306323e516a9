package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

/**
 * AndroidSVG's image view with what the sticker screens add to it: an SVG asset drawn in one tint
 * colour, and a listener told of each drawable so it can be cached.
 */
public class SVGImageView extends com.caverock.androidsvg.SVGImageView {

    public interface SvgLoadListener {
        void onSvgLoaded(PictureDrawable drawable, String uri);
    }

    private SvgLoadListener svgLoadListener;

    public SVGImageView(Context context) {
        super(context);
    }

    public SVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSvgLoadListener(SvgLoadListener listener) {
        this.svgLoadListener = listener;
    }

    /**
     * Draws the asset with every painted pixel in color (its RGB; the alpha of the artwork is
     * kept). -1 keeps the artwork's own colours. A missing or broken asset is logged and leaves the
     * view as it was.
     */
    public void setImageAsset(String path, int color) {
        Picture picture;
        try {
            picture = SVG.getFromAsset(getContext().getAssets(), path).renderToPicture();
        } catch (IOException | SVGParseException e) {
            Log.w("SVGImageView", "Unable to load " + path, e);
            return;
        }
        if (color != -1) {
            Picture tinted = new Picture();
            Canvas canvas = tinted.beginRecording(picture.getWidth(), picture.getHeight());
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color | 0xFF000000, PorterDuff.Mode.SRC_IN));
            canvas.saveLayer(null, paint);
            canvas.drawPicture(picture);
            canvas.restore();
            tinted.endRecording();
            picture = tinted;
        }
        PictureDrawable drawable = new PictureDrawable(picture);
        setImageDrawable(drawable);
        if (svgLoadListener != null) svgLoadListener.onSvgLoaded(drawable, path);
    }
}
