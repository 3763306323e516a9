/*
 * Paints a drawable as a repeating texture inside its bounds, with a fixed number of columns and
 * as many rows as the tile's aspect ratio needs. A separate result drawable can stand in for the
 * tile during one drawForResult call. That lets a screen preview use a cheap tile while output
 * uses another drawable. backgroundItem is only stored for callers to read back.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem;
import com.torvirex.Camly.utils.Utils;

public class TextureDrawable extends Drawable {

    private BackgroundItem backgroundItem;

    /**
     * Number of tile columns across the bounds; every constructor and setter except the
     * no-argument one overwrites it.
     */
    private int itemsCountWidth = 4;

    private Drawable drawable;

    /**
     * Used only inside drawForResult, where it briefly replaces the tile drawable.
     */
    private Drawable drawableForResult;

    public TextureDrawable() {

    }

    public TextureDrawable(int repeatCount, int multiplier) {
        this.itemsCountWidth = repeatCount;
    }

    public TextureDrawable(int repeatCount, int multiplier, Drawable drawable) {
        this.itemsCountWidth = repeatCount;
        this.drawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable == null) {
            return;
        }

        // Tile the drawable: a fixed number of columns, as many rows as needed to cover the bounds
        int itemWidth = (int) Math.ceil(getBounds().width() / (float) itemsCountWidth);
        final int itemHeight = (int) Math.ceil(itemWidth * 1d / drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight());
        int itemsCountHeight = (int) Math.ceil(getBounds().height() * 1d / itemHeight);
        int offsetTop = getBounds().top;
        int offsetLeft = getBounds().left;
        for (int x = 0; x < itemsCountWidth; x++) {
            final int offsetx = offsetLeft + x * itemWidth;

            for (int y = 0; y < itemsCountHeight; y++) {
                int offsetY = offsetTop + y * itemHeight;
                // setBounds changes the shared tile drawable, so after drawing it keeps the bounds
                // of the last tile.
                drawable.setBounds(offsetx, offsetY, offsetx + itemWidth, offsetY + itemHeight);
                drawable.draw(canvas);
            }
        }
    }

    public void drawForResult(Canvas canvas) {
        if (this.drawableForResult != null) {
            // Swaps in the result drawable for one pass and then restores the tile drawable, so
            // later on-screen draws are unaffected.
            Drawable realDrawable = drawable;
            this.drawable = drawableForResult;
            draw(canvas);
            this.drawable = realDrawable;
        } else {
            draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {

    }

    public BackgroundItem getBackgroundItem() {
        return backgroundItem;
    }

    public void setBackgroundItem(BackgroundItem backgroundItem) {
        this.backgroundItem = backgroundItem;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    public void recycle() {
        // Only a BitmapDrawable tile has a bitmap to release; other drawables and the result
        // drawable are left alone.
        if (drawable instanceof BitmapDrawable) {
            Utils.resycle(((BitmapDrawable) drawable).getBitmap());
        }
    }

    public void setRepeatCopunt(int repeatCount) {
        this.itemsCountWidth = repeatCount;
    }

    public int getItemsCountWidth() {
        return itemsCountWidth;
    }

    public void setItemsCountWidth(int itemsCountWidth) {
        this.itemsCountWidth = itemsCountWidth;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setDrawableForResult(Drawable drawableForResult) {
        this.drawableForResult = drawableForResult;
    }
}
