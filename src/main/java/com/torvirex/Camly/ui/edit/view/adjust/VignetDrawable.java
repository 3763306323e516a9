/*
 * Draws a vignette frame from eight resource drawables: four corner squares and four edge strips
 * between them. The constructor loads the pieces; on a failure it clears image caches, and if any
 * piece is left null, draw paints nothing. Each draw lays the pieces out again from the current
 * bounds, offsets them by the bounds origin, then applies the stored alpha and the blend mode as a
 * Porter-Duff xfermode on bitmap pieces. createVignetBitmap renders the same frame into a
 * standalone bitmap no larger than 300 pixels on either side.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VignetDrawable extends Drawable {
    private Drawable centerBottom;
    private Drawable centerLeft;
    private Drawable centerRight;
    private Drawable centerTop;
    private Drawable bottomLeft;
    private Drawable bottomRight;
    private Drawable topLeft;
    private Drawable topRight;
    /**
     * Applied to every piece at draw time; it stays 0, fully transparent, until setAlpha is
     * called.
     */
    private int alpha;
    /**
     * Defaults to SCREEN below API 11 and OVERLAY otherwise; createVignetBitmap switches it to
     * SRC.
     */
    private PorterDuff.Mode blendMode = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.OVERLAY;
    private Context context;

    public VignetDrawable(Context context) {
        this.context = context;
        try {
            centerBottom = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_bottom_center);
            centerLeft = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_left_center);
            centerRight = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_right_center);
            centerTop = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_top_center);

            bottomLeft = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_bottom_left);
            bottomRight = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_bottom_right);
            topLeft = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_top_left);
            topRight = context.getResources().getDrawable(R.drawable.edit_tool_lights_vignet_pattern_top_right);
        } catch (Throwable e) {
            // Workaround for Low memory of devices
            e.printStackTrace();
            // Pieces loaded before the failure keep their values and the rest stay null, so draw
            // returns early.
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    public static Bitmap createVignetBitmap(Bitmap bitmapSrc, int alpha, Context context) {
        // Returns null for a null source, a zero-sized source, or a scaled size that truncates to
        // zero.
        if (bitmapSrc == null)
            return null;

        int w = bitmapSrc.getWidth();
        int h = bitmapSrc.getHeight();
        if (w > 0 && h > 0) {
            int newSize = 300;
            // Scale never exceeds 1 and fits both sides into 300: a 600x400 source gives min(1,
            // 0.75, 0.5) = 0.5, so the result is 300x200.
            float scale = Math.min(1f, newSize / (float) h);
            scale = Math.min(scale, newSize / (float) w);
            int newWidth = (int) (w * scale);
            int newHeight = (int) (h * scale);
            if (newWidth > 0 && newHeight > 0) {

                VignetDrawable drawable = new VignetDrawable(context);
                drawable.setAlpha(alpha);
                // SRC makes the pieces replace the transparent canvas pixels instead of blending
                // with them.
                drawable.setBlendMode(PorterDuff.Mode.SRC);
                drawable.setBounds(0, 0, newWidth, newHeight);

                Bitmap bitmapResult = Bitmap.createBitmap(drawable.getBounds().width(), drawable.getBounds().height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmapResult);
                canvas.drawColor(0);

                drawable.draw(canvas);
                return bitmapResult;
            }
        }
        return null;
    }

    /**
     * Color filters are ignored; only alpha and blend mode affect the pieces.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Only BitmapDrawable pieces get the xfermode; other drawable types draw with their own paint.
     */
    private void setBlendMode(Drawable drawable) {
        if (drawable instanceof BitmapDrawable)
            ((BitmapDrawable) drawable).getPaint().setXfermode(new PorterDuffXfermode(blendMode));
    }

    public void setBlendMode(PorterDuff.Mode mode) {
        this.blendMode = mode;
    }

    private void shiftBounds(Drawable drawable) {


        // Pieces are laid out from (0,0) in draw, so the bounds origin is added here; setBounds in
        // draw resets them first, so the shift is not repeated across draws.
        int shiftTop = this.getBounds().top;
        int shiftLeft = this.getBounds().left;
        drawable.setBounds(
                drawable.getBounds().left + shiftLeft,
                drawable.getBounds().top + shiftTop,
                drawable.getBounds().right + shiftLeft,
                drawable.getBounds().bottom + shiftTop
        );
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            // Any piece left null by the constructor disables drawing entirely.
            if (topLeft == null || topRight == null || bottomLeft == null || bottomRight == null || centerTop == null || centerLeft == null || centerRight == null || centerBottom == null)
                return;

            int width = getBounds().width();
            int height = getBounds().height();

            // crossSize is half the shorter side. For 300x225 it is 112, giving rightCornerX = 188 and
            // bottomCornerY = 113. The top strip then spans x 112..188, and the left strip spans only y
            // 112..113. For an even square, the strips collapse to zero size.
            int crossSize = width / 2;
            if (width > height)
                crossSize = height / 2;

            int rightCornerX = width - crossSize;
            int bottomCornerY = height - crossSize;

            // The four corners and four strips surround a center rectangle from crossSize to
            // rightCornerX and bottomCornerY, which stays unpainted.
            topLeft.setBounds(0, 0, crossSize, crossSize);
            topRight.setBounds(rightCornerX, 0, width, crossSize);
            bottomLeft.setBounds(0, bottomCornerY, crossSize, height);
            bottomRight.setBounds(rightCornerX, bottomCornerY, width, height);
            centerTop.setBounds(crossSize, 0, rightCornerX, crossSize);
            centerLeft.setBounds(0, crossSize, crossSize, bottomCornerY);
            centerRight.setBounds(rightCornerX, crossSize, width, bottomCornerY);
            centerBottom.setBounds(crossSize, bottomCornerY, rightCornerX, height);


            shiftBounds(topLeft);
            shiftBounds(topRight);
            shiftBounds(bottomLeft);
            shiftBounds(bottomRight);
            shiftBounds(centerTop);
            shiftBounds(centerLeft);
            shiftBounds(centerRight);
            shiftBounds(centerBottom);

            // All eight pieces share the alpha and xfermode, so the frame blends as one layer.
            topLeft.setAlpha(this.alpha);
            topRight.setAlpha(this.alpha);
            bottomLeft.setAlpha(this.alpha);
            bottomRight.setAlpha(this.alpha);
            centerTop.setAlpha(this.alpha);
            centerLeft.setAlpha(this.alpha);
            centerRight.setAlpha(this.alpha);
            centerBottom.setAlpha(this.alpha);

            setBlendMode(topLeft);
            setBlendMode(topRight);
            setBlendMode(bottomLeft);
            setBlendMode(bottomRight);
            setBlendMode(centerTop);
            setBlendMode(centerLeft);
            setBlendMode(centerRight);
            setBlendMode(centerBottom);

            topLeft.draw(canvas);
            topRight.draw(canvas);
            bottomLeft.draw(canvas);
            bottomRight.draw(canvas);
            centerTop.draw(canvas);
            centerLeft.draw(canvas);
            centerRight.draw(canvas);
            centerBottom.draw(canvas);
        } catch (Throwable e) {
            // Any failure during layout or drawing is printed and swallowed, and the canvas may
            // keep only the pieces drawn so far.
            e.printStackTrace();
        }
    }


}
