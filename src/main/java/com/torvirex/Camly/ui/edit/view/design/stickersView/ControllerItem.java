/*
 * Holds one sticker's drawable, the rect of its own coordinates and two matrices that take that
 * rect onto the image. Moves, turns and scales are post-applied to both matrices around the centre
 * that matrixBorder gives, while flips are pre-applied to matrix only, so the frame never mirrors.
 * draw paints the content through matrix in image coordinates. drawBorder maps the frame's corners
 * through matrixBorder and the view's image matrix to the screen and sets the handle bounds there,
 * which onSingleTapUp later tests. The animations feed per-frame deltas of a View Animation to the
 * same transform methods.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.RotateManager;
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.ScaleManager;

import java.util.ArrayList;
import java.util.List;

/**
 * One sticker on an image: its own rect (imageRect) placed on the image by matrix (the picture,
 * mirrored by the flips) and matrixBorder (its frame, never mirrored). Moves, turns and scales go
 * to both. Image coordinates are the pixels of the view's drawable; the view's image matrix takes
 * them to the screen. The selected sticker's frame carries two handles: remove (top left) and
 * rotate/scale (bottom right).
 */
public abstract class ControllerItem {

    protected final Context context;
    protected final View view;
    protected Drawable drawable;
    /**
     * Sticker space; updateImageRect sets it from 0,0 to the drawable's intrinsic size.
     */
    protected RectF imageRect = new RectF();
    /**
     * Sticker space to image, flips included; draw and getDrawRect01 use it.
     */
    protected Matrix matrix = new Matrix();
    /**
     * The same as matrix minus the flips; the centre, hit tests, scale limit and frame all use
     * this one.
     */
    protected Matrix matrixBorder = new Matrix();
    protected String name;
    protected int color = -1;
    /**
     * Null draws fully opaque; 0.5 gives 127 out of 255.
     */
    protected Float alpha;
    /**
     * Must be the name of a PorterDuff.Mode constant, since draw passes it to valueOf; null means
     * no transfer mode.
     */
    protected String xfermodeString;
    protected boolean visible = true;
    /** Quarter turns of a loaded picture, in degrees, and the size it was loaded at. */
    protected Integer rotation = 0;
    protected PointF pngItemSize;

    public RotateManager rotateManager;
    public ScaleManager scaleManager;

    private Runnable onRemoveCallback;
    /**
     * A red oval for remove and a white oval for rotate, each with a 2 px dark grey ring.
     */
    private final Drawable removeDrawable = handle(Color.RED);
    private final Drawable rotateDrawable = handle(Color.WHITE);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ControllerItem(Context context, View view) {
        this.context = context;
        this.view = view;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    private static Drawable handle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        d.setStroke(2, Color.DKGRAY);
        return d;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public RectF getImageRect() {
        return imageRect;
    }

    /** Recomputes imageRect from the content; subclasses whose size changes override it. */
    public void updateImageRect() {
        // With no drawable, the rect keeps its previous value.
        if (drawable != null) imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        // Null is ignored; otherwise the given object itself is kept, so later transforms change
        // it too.
        if (matrix != null) this.matrix = matrix;
    }

    public Matrix getMatrixBorder() {
        return matrixBorder;
    }

    public void setMatrixBorder(Matrix matrixBorder) {
        if (matrixBorder != null) this.matrixBorder = matrixBorder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public Float getAlpha() {
        return alpha;
    }

    public void setAlpha(Float alpha) {
        this.alpha = alpha;
    }

    public String getXfermodeString() {
        return xfermodeString;
    }

    public void setXfermodeString(String xfermodeString) {
        this.xfermodeString = xfermodeString;
    }

    public Integer getRotation() {
        return rotation;
    }

    public PointF getPngItemSize() {
        return pngItemSize;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setOnRemoveCallback(Runnable onRemoveCallback) {
        this.onRemoveCallback = onRemoveCallback;
    }

    public Drawable getRotateDrawable() {
        return rotateDrawable;
    }

    public List<Drawable> getAllDrawables() {
        List<Drawable> list = new ArrayList<>();
        list.add(removeDrawable);
        list.add(rotateDrawable);
        return list;
    }

    /** Centre of the sticker on the image. */
    public PointF getCenter() {
        float[] p = {imageRect.centerX(), imageRect.centerY()};
        matrixBorder.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    public void translate(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        matrixBorder.postTranslate(dx, dy);
    }

    public void rotateCenter(float degrees) {
        PointF c = getCenter();
        // Turns about the current centre; positive degrees turn clockwise on a y-down canvas.
        matrix.postRotate(degrees, c.x, c.y);
        matrixBorder.postRotate(degrees, c.x, c.y);
    }

    public void scaleCenter(float scale) {
        PointF c = getCenter();
        // A refused scale leaves both matrices as they were.
        if (!isScaleAllow(scale, c)) return;
        matrix.postScale(scale, scale, c.x, c.y);
        matrixBorder.postScale(scale, scale, c.x, c.y);
    }

    /** Keeps a sticker from shrinking under 8 image pixels. */
    public boolean isScaleAllow(float scaleFactor, PointF center) {
        float[] v = {imageRect.width(), 0};
        matrixBorder.mapVectors(v);
        // Example: a sticker 100 wide shown at 10 image pixels, scaled by 0.5, would be 5 < 8 and
        // is refused; a factor of 1 or more always passes.
        return scaleFactor >= 1 || Math.hypot(v[0], v[1]) * scaleFactor >= 8;
    }

    public void postConcatMatrix(Matrix m) {
        matrix.postConcat(m);
        matrixBorder.postConcat(m);
    }

    public void flipHofizontal() {
        // Pre-scaling about the rect's centre in sticker space mirrors the picture in place, so it
        // stays put on the image; a second flip undoes the first.
        matrix.preScale(-1, 1, imageRect.centerX(), imageRect.centerY());
    }

    public void flipVertical() {
        matrix.preScale(1, -1, imageRect.centerX(), imageRect.centerY());
    }

    /** The picture's corners (top-left, top-right, bottom-right, bottom-left) as fractions of width x height. */
    public PointF[] getDrawRect01(int width, int height) {
        RectF r = imageRect;
        float[] p = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
        // Mapped through matrix, flips included, so after a horizontal flip the first point lands
        // on the right. Example: a corner at (250, 100) on a 500 x 400 image gives (0.5, 0.25).
        matrix.mapPoints(p);
        PointF[] result = new PointF[4];
        for (int i = 0; i < 4; i++) result[i] = new PointF(p[2 * i] / width, p[2 * i + 1] / height);
        return result;
    }

    /**
     * point is on the image. A sticker that is not strict also takes touches a little outside it.
     */
    public boolean isPointIn(PointF point, boolean strict) {
        Matrix inverse = new Matrix();
        // A matrix that cannot be inverted, such as one scaled to zero, takes no touches.
        if (!matrixBorder.invert(inverse)) return false;
        float[] p = {point.x, point.y};
        inverse.mapPoints(p);
        RectF r = new RectF(imageRect);
        if (!strict) {
            float[] margin = {0, 0, 16 * context.getResources().getDisplayMetrics().density, 0};
            // The 16 dp margin is a length on the image and is converted into sticker units
            // through the inverse, so it stays that long on the image however the sticker is
            // scaled.
            inverse.mapVectors(margin);
            float m = (float) Math.hypot(margin[2], margin[3]);
            r.inset(-m, -m);
        }
        return r.contains(p[0], p[1]);
    }

    /** point is on the screen; a tap on the remove handle removes the sticker. */
    public boolean onSingleTapUp(PointF point) {
        // The handle's bounds come from the last drawBorder in screen coordinates; before the
        // first one they are empty and nothing hits them.
        if (onRemoveCallback != null && removeDrawable.getBounds().contains((int) point.x, (int) point.y)) {
            onRemoveCallback.run();
            return true;
        }
        return false;
    }

    public void onDoubleTap(PointF point, Matrix imageMatrix) {
    }

    public void draw(Canvas canvas) {
        if (!visible || drawable == null) return;
        canvas.save();
        canvas.concat(matrix);
        // The content is drawn in sticker space, and the canvas matrix places it on the image.
        drawable.setBounds(Math.round(imageRect.left), Math.round(imageRect.top), Math.round(imageRect.right), Math.round(imageRect.bottom));
        drawable.setAlpha(alpha == null ? 255 : (int) (255 * alpha));
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getPaint().setXfermode(xfermodeString == null ? null
                    : new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.valueOf(xfermodeString)));
        }
        drawable.draw(canvas);
        canvas.restore();
    }

    /** The frame and its handles on the screen (canvas in view coordinates). */
    public void drawBorder(Canvas canvas, int alpha, Matrix imageMatrix) {
        Matrix m = new Matrix(matrixBorder);
        // Sticker to image through matrixBorder, then image to screen through the view's matrix.
        m.postConcat(imageMatrix);
        RectF r = imageRect;
        // Corners in order TL, TR, BR, BL, so after mapping p[0..1] is top-left and p[4..5] is
        // bottom-right; edges join each corner to the next one.
        float[] p = {r.left, r.top, r.right, r.top, r.right, r.bottom, r.left, r.bottom};
        m.mapPoints(p);
        borderPaint.setAlpha(alpha);
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            canvas.drawLine(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1], borderPaint);
        }
        // Each handle is a 24 dp square centred on its corner.
        int half = (int) (12 * context.getResources().getDisplayMetrics().density);
        removeDrawable.setBounds((int) p[0] - half, (int) p[1] - half, (int) p[0] + half, (int) p[1] + half);
        rotateDrawable.setBounds((int) p[4] - half, (int) p[5] - half, (int) p[4] + half, (int) p[5] + half);
        removeDrawable.setAlpha(alpha);
        rotateDrawable.setAlpha(alpha);
        // The remove handle's bounds are set even when it is not drawn, but onSingleTapUp also
        // requires the callback.
        if (onRemoveCallback != null) removeDrawable.draw(canvas);
        rotateDrawable.draw(canvas);
    }

    public void recycleDrawable() {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
    }

    /** Runs step(fraction done since the last frame) on each frame while the view draws. */
    private void animate(long duration, final AnimationStep step, Animation.AnimationListener listener) {
        // Without a view, nothing moves and the listener is never called.
        if (view == null) return;
        Animation animation = new Animation() {
            private float last = 0;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame passes the change since the last one, so the deltas add up to the
                // final interpolated time: frames at 0.3, 0.7 and 1.0 give 0.3, 0.4 and 0.3.
                step.apply(interpolatedTime, interpolatedTime - last);
                last = interpolatedTime;
                // Redraws each frame so the new matrices show.
                view.invalidate();
            }
        };
        animation.setDuration(duration);
        if (listener != null) animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    private interface AnimationStep {
        void apply(float time, float delta);
    }

    /** Turns back by degrees, smoothly. */
    public void rotateCenterAnimation(final float degrees) {
        // The total turn over 300 ms is degrees, with its sign as given; with 90 degrees, a frame
        // delta of 0.2 turns 18 degrees.
        animate(300, (time, delta) -> rotateCenter(degrees * delta), null);
    }

    /** A short wiggle that shows the sticker snapped to straight. */
    public void rotateCenterAnimationShake() {
        animate(300, (time, delta) -> {
            // One full sine period of plus or minus 3 degrees; each frame turns by the difference
            // from the previous value, so the sticker ends where it started.
            float before = (float) Math.sin((time - delta) * Math.PI * 2) * 3;
            float now = (float) Math.sin(time * Math.PI * 2) * 3;
            rotateCenter(now - before);
        }, null);
    }

    /** Moves a new copy down-right by distance image pixels, smoothly. */
    public void translateAnimation(int distance) {
        translateAnimation(distance, null);
    }

    public void translateAnimation(final int distance, Animation.AnimationListener listener) {
        // Both axes move by the same amount: a distance of 40 ends 40 image pixels right and 40
        // down.
        animate(300, (time, delta) -> translate(distance * delta, distance * delta), listener);
    }
}
