/*
 * Draws a bitmap drawable through a skew matrix inside a padded frame and shades everything
 * outside the unskewed image bounds. onDraw first draws the image under getInitMatrix, which fits
 * the bitmap into the view with a border of one eighth of the smaller side; the skew matrix is
 * applied in bitmap pixels before that fit. It then draws the dimmed surround, an optional grid
 * from a GreedDrawer, and a white outline. The skew comes from setImageMatrixSkew, and one Paint
 * is shared by all the drawing steps, so its style and color change within each frame.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageViewSkew extends AppCompatImageView {
    /**
     * Skew set by setImageMatrixSkew; it is concatenated after the fit matrix, so it maps bitmap
     * pixel coordinates rather than view coordinates.
     */
    private Matrix matrix;
    /**
     * Shared by the drawing helpers; drawGrid switches it to a translucent fill for shading, then
     * to a white stroke for the outline, and leaves it in that state.
     */
    private Paint paint = new Paint();
    private SkewViewFragment skewViewFragment;
    private GreedDrawer greedDrawer;

    public ImageViewSkew(Context context) {
        super(context);
        init();
    }

    public ImageViewSkew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewSkew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setThis(SkewViewFragment skewViewFragment) {
        this.skewViewFragment = skewViewFragment;
    }

    private void drawBitmap(Canvas canvas) {
        canvas.save();
        canvas.concat(getInitMatrix());
        canvas.concat(matrix);
        try {
            // Bounds are reset each frame to the intrinsic size, so the drawable covers exactly
            // the bitmap rectangle both matrices expect; a failure while drawing is printed and
            // the frame goes on to the grid.
            getDrawable().setBounds(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            getDrawable().draw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        canvas.restore();
    }

    private void drawRect(Canvas canvas) {
        canvas.save();
        canvas.concat(getInitMatrix());
        canvas.drawRect(getBitmapRect(), paint);
        canvas.restore();
    }

    private void drawGrid(Canvas canvas) {
        canvas.save();

        RectF rect = getBitmapRect();
        getInitMatrix().mapRect(rect);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#7f000000"));
        // Four bands cover the view outside rect: full-height strips to its left and right, then
        // strips above and below that span only its width, so no area is shaded twice.
        canvas.drawRect(0, 0, (int) rect.left, canvas.getHeight(), paint);
        canvas.drawRect((int) rect.right, 0, canvas.getWidth(), canvas.getHeight(), paint);
        canvas.drawRect((int) rect.left, 0, (int) rect.right, (int) rect.top, paint);
        canvas.drawRect((int) rect.left, (int) rect.bottom, (int) rect.right, canvas.getHeight(), paint);

        if (greedDrawer != null) {
            greedDrawer.drawGridWithShadow(canvas, rect);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        canvas.drawRect(rect, paint);
        canvas.restore();
    }

    private Matrix getInitMatrix() {
        RectF rect = getBitmapRect();
        // Example: an 800x1200 view gives padding min(100, 150) = 100 and target (100, 100, 700,
        // 1100); CENTER scaling of a 1200x600 bitmap picks 0.5, giving (100, 450, 700, 750).
        int padding = Math.min(getWidth() / 8, getHeight() / 8);
        RectF surfaceRect = new RectF(padding, padding, getWidth() - padding, getHeight() - padding);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(rect, surfaceRect, Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // Null is returned when there is no drawable, when the drawable is not a BitmapDrawable,
        // or when its bitmap is missing or recycled.
        if (getDrawable() == null) return null;
        if ((getDrawable() instanceof BitmapDrawable)) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (bitmap == null) return null;
            if (bitmap.isRecycled()) return null;
        }
        return bitmap;
    }

    public RectF getBitmapRect() {
        // The unit rectangle gives setRectToRect a non-empty source when there is no usable
        // bitmap.
        RectF rect = new RectF(0, 0, 1, 1);
        if (getDrawable() == null) return rect;
        if (!(getDrawable() instanceof BitmapDrawable)) return rect;
        Bitmap bitmap = ((BitmapDrawable)getDrawable()).getBitmap();
        if (bitmap == null) return rect;
        if (bitmap.isRecycled()) return rect;
        return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBitmap(canvas);
        drawGrid(canvas);
    }

    public void setImageMatrixSkew(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setGreedDrawer(GreedDrawer greedDrawer) {
        this.greedDrawer = greedDrawer;
    }
}
