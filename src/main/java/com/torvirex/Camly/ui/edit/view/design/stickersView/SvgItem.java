/*
 * Parses an SVG asset once per name and keeps the picture in SvgHash's shared map, so later
 * stickers with that name reuse the same Picture. The image rect is the picture's own size, fixed
 * in the constructor since updateImageRect does nothing. draw applies the item matrix, then draws
 * the picture either directly or through a colour-matrix layer that recolours it, scales its
 * alpha, or both. setColor also tells the listener.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;

/**
 * A vector sticker from an SVG asset, drawn in one colour (color -1 keeps its own colours).
 */
public class SvgItem extends ControllerItem {

    public interface OnColorChangeListener {
        void onColorChange(SvgItem item);
    }

    /**
     * Used for a side the picture reports as zero, such as after a failed parse, giving 512x512.
     */
    private static final int DEFAULT_SIZE = 512;

    private Picture picture;
    private OnColorChangeListener onColorChangeListener;

    public SvgItem(String name, Context context, View imageViewRotate) {
        super(context, imageViewRotate);
        this.name = name;
        PictureDrawable cached = SvgHash.getInstance().getMap().get(name);
        if (cached == null) {
            try {
                // The prefix is stripped because the asset path is taken relative to the assets
                // folder.
                SVG svg = SVG.getFromAsset(context.getAssets(), name.replace("assets://", ""));
                cached = new PictureDrawable(svg.renderToPicture());
                SvgHash.getInstance().getMap().put(name, cached);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed parse leaves an empty picture that is not cached, so the next sticker
                // with that name tries again.
                cached = new PictureDrawable(new Picture());
            }
        }
        picture = cached.getPicture();
        // The drawable wraps the shared Picture, so all items of one name draw the same recording.
        drawable = new PictureDrawable(picture);
        float w = picture.getWidth() > 0 ? picture.getWidth() : DEFAULT_SIZE;
        float h = picture.getHeight() > 0 ? picture.getHeight() : DEFAULT_SIZE;
        imageRect.set(0, 0, w, h);
    }

    public Picture getPicture() {
        return picture;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    @Override
    public void updateImageRect() {
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        if (onColorChangeListener != null) onColorChangeListener.onColorChange(this);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) return;
        canvas.save();
        canvas.concat(matrix);
        // Colour -1 with no alpha draws the picture as it is.
        if (color != -1 || alpha != null) {
            // every drawn pixel takes the colour; the sticker's own alpha stays
            float a = alpha == null ? 1 : alpha;
            // Example: 0xFF3366CC gives r 51, g 102, b 204, which the matrix's constant column
            // puts on every pixel.
            float r = ((color >> 16) & 0xff), g = ((color >> 8) & 0xff), b = (color & 0xff);
            // The last row makes the new alpha a times the old: with alpha 0.5, a pixel at 200
            // ends at 100.
            float[] m = color == -1
                    ? new float[]{1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, a, 0}
                    : new float[]{0, 0, 0, 0, r, 0, 0, 0, 0, g, 0, 0, 0, 0, b, 0, 0, 0, a, 0};
            // The filter is applied when the layer bounded by imageRect is merged back by the
            // restore just below.
            canvas.saveLayer(imageRect, new android.graphics.Paint() {{
                setColorFilter(new ColorMatrixColorFilter(m));
            }});
            canvas.drawPicture(picture, imageRect);
            canvas.restore();
        } else {
            canvas.drawPicture(picture, imageRect);
        }
        canvas.restore();
    }
}
