/*
 * CropState holds where the picture lies, and buildMatrix turns it into the image view's matrix on
 * every updateMatrix. Pans and pinches change the state directly; on release fitContent restores
 * full cover. A finished frame drag ends in onAreaChangeEnded, which computes the filled frame and
 * the matching state and runs animateTo. Quarter turns and flips change the state at once.
 * Matrix-change listeners are posted 300 ms after straightening, a turn, a flip, a frame edit or a
 * release.
 */
package org.telegram.ui.Components.Crop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.messenger.AndroidUtilities;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Func1;

/**
 * Shows a bitmap under a crop frame (CropAreaView). The picture is dragged and pinched under the
 * frame, straightened (setRotation), turned by quarters and mirrored; it always covers the frame.
 * When the frame has been resized, or a ratio is locked, the frame grows back to fill the view and
 * the picture follows it (the fill animation, offered first to onFillAnimationProcessListeners).
 * getResultPointsTransform gives the bitmap's corners and the frame's corners in bitmap pixels.
 */
public class CropView extends FrameLayout implements CropAreaView.AreaViewListener {

    /** Where the picture lies: centre offset from the view centre, view pixels per bitmap pixel, angles. */
    public static class CropState {
        /**
         * Offset of the picture centre from the view centre, in view pixels.
         */
        public float x, y;
        public float scale = 1;
        /**
         * rotation is the fine straightening angle and orientation the quarter turns, both in
         * degrees; buildMatrix adds them.
         */
        public float rotation;
        public int orientation;
        /**
         * Applied in the bitmap's own axes, before any rotation.
         */
        public boolean mirrorX, mirrorY;

        /**
         * Used for animation end points, so the live state is left alone until the animator writes
         * it.
         */
        public CropState copy() {
            CropState s = new CropState();
            s.setFrom(this);
            return s;
        }

        public void setFrom(CropState other) {
            if (other == null) return;
            x = other.x;
            y = other.y;
            scale = other.scale;
            rotation = other.rotation;
            orientation = other.orientation;
            mirrorX = other.mirrorX;
            mirrorY = other.mirrorY;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CropState)) return false;
            CropState s = (CropState) o;
            // Exact float comparison; any difference in any field makes two states unequal.
            return x == s.x && y == s.y && scale == s.scale && rotation == s.rotation
                    && orientation == s.orientation && mirrorX == s.mirrorX && mirrorY == s.mirrorY;
        }

        @Override
        public int hashCode() {
            // Uses the same fields as equals; the two mirror flags add two separate bits.
            int h = Float.floatToIntBits(x);
            h = 31 * h + Float.floatToIntBits(y);
            h = 31 * h + Float.floatToIntBits(scale);
            h = 31 * h + Float.floatToIntBits(rotation);
            h = 31 * h + orientation;
            return 31 * h + (mirrorX ? 2 : 0) + (mirrorY ? 1 : 0);
        }
    }

    public CropAreaView areaView;
    /**
     * Takes priority over the frame's own initialAspectRatio in resetLayout.
     */
    public float initialAspectRatio = 0;
    /**
     * Each listener gets the fill animator in list order and may return a replacement; null keeps
     * the current one. The animator left at the end is the one started and later cancelled.
     */
    public List<Func1<ValueAnimator, ValueAnimator>> onFillAnimationProcessListeners = new ArrayList<>();

    private ImageView imageView;
    private final View backView;
    /**
     * Replaced by setBitmap and reset, otherwise changed in place by gestures, the fill animation,
     * turns and flips.
     */
    private CropState state = new CropState();
    private Bitmap bitmap;
    private float bitmapWidth, bitmapHeight;
    /**
     * Read only in resetLayout: true leaves the frame free, false locks the starting ratio.
     */
    private boolean freeform = true;
    /**
     * Cancelled by a new touch, a new frame drag or the next fill animation.
     */
    private ValueAnimator fillAnimator;
    private final List<Runnable> matrixChangeListeners = new ArrayList<>();
    /**
     * notifyMatrixChanged hands it the listener run with a 300 ms delay.
     */
    private final ExecuteSingle matrixChangeDebounce = new ExecuteSingle();
    private final ScaleGestureDetector scaleDetector;
    /**
     * Finger focus at the previous event; a move pans by the change from it.
     */
    private float lastFocusX, lastFocusY;

    public CropView(Context context) {
        super(context);
        AndroidUtilities.init(context);
        backView = new View(context);
        backView.setBackgroundColor(Color.BLACK);
        // Children go back to front: black backdrop, picture, then the frame, which draws on top
        // and sees touches first.
        addView(backView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        areaView = new CropAreaView(context);
        areaView.setListener(this);
        addView(areaView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Scales about the fingers' focus: the picture centre's distance from the focus is
        // multiplied by the factor, so the point under the fingers stays put. Example: centre at
        // 500, focus 400, factor 2 moves the centre to 600. No cover check runs here; the release
        // does that.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                float cx = getWidth() / 2f + state.x, cy = getHeight() / 2f + state.y;
                state.x = detector.getFocusX() + (cx - detector.getFocusX()) * f - getWidth() / 2f;
                state.y = detector.getFocusY() + (cy - detector.getFocusY()) * f - getHeight() / 2f;
                state.scale *= f;
                updateMatrix();
                return true;
            }
        });
    }

    public ImageView getImageView() {
        return imageView;
    }

    public View getBackView() {
        return backView;
    }

    /** Draws through another image view (not a child of this one) instead of its own. */
    public void setImageView(ImageView view) {
        // Gets no bitmap here; updateMatrix draws the matrix into whichever view is held.
        imageView = view;
        if (view != null) view.setScaleType(ImageView.ScaleType.MATRIX);
    }

    public CropState getState() {
        return state;
    }

    /**
     * Reads the frame's current lock, not the freeform flag given to setBitmap.
     */
    public boolean isFreeform() {
        return areaView.getLockAspectRatio() == 0;
    }

    /**
     * View pixels, taken from the frame.
     */
    public float getCropLeft() {
        return areaView.getActualRectCopy().left;
    }

    public float getCropTop() {
        return areaView.getActualRectCopy().top;
    }

    public float getCropWidth() {
        return areaView.getActualRectCopy().width();
    }

    public float getCropHeight() {
        return areaView.getActualRectCopy().height();
    }

    public void addOnMatrixChangeDebouncedListener(Runnable listener) {
        matrixChangeListeners.add(listener);
    }

    public void setBitmap(Bitmap bitmap, int orientation, boolean freeform) {
        this.bitmap = bitmap;
        this.freeform = freeform;
        if (imageView != null) imageView.setImageBitmap(bitmap);
        // A null bitmap clears the image but leaves state and layout as they were.
        if (bitmap == null) return;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        state = new CropState();
        state.orientation = orientation;
        resetLayout();
    }

    public void reset() {
        // Keeps the bitmap but drops all turns, mirrors and straightening, since a fresh CropState
        // has orientation 0.
        if (bitmap == null) return;
        state = new CropState();
        resetLayout();
    }

    private float bitmapAspect() {
        // Example: a 4000x3000 bitmap at orientation 90 gives 3000 / 4000 = 0.75.
        boolean turned = state.orientation % 180 != 0;
        return turned ? bitmapHeight / bitmapWidth : bitmapWidth / bitmapHeight;
    }

    private void resetLayout() {
        // Waits for a measured size; onSizeChanged calls it again once the view has one.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float pad = AndroidUtilities.dp(16);
        areaView.setBounds(new RectF(pad, pad, getWidth() - pad, getHeight() - pad));
        float ratio = initialAspectRatio > 0 ? initialAspectRatio
                : areaView.initialAspectRatio > 0 ? areaView.initialAspectRatio : bitmapAspect();
        areaView.setLockedAspectRatio(freeform ? 0 : ratio);
        areaView.setActualRect(areaView.fitInBounds(ratio));
        state.x = 0;
        state.y = 0;
        // A zero scale lets fitContent choose the smallest scale that covers the frame, instead of
        // keeping a larger old one.
        state.scale = 0;
        fitContent(state, areaView.getActualRectCopy());
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLayout();
    }

    /**
     * The bitmap centre goes to the origin, is mirrored, turned, scaled, and finally moved to the
     * view centre plus the offset.
     */
    private Matrix buildMatrix(CropState s) {
        Matrix m = new Matrix();
        m.postTranslate(-bitmapWidth / 2, -bitmapHeight / 2);
        m.postScale(s.mirrorX ? -1 : 1, s.mirrorY ? -1 : 1);
        m.postRotate(s.orientation + s.rotation);
        m.postScale(s.scale, s.scale);
        m.postTranslate(getWidth() / 2f + s.x, getHeight() / 2f + s.y);
        return m;
    }

    public void updateMatrix() {
        if (imageView != null && bitmap != null) {
            imageView.setImageMatrix(buildMatrix(state));
            imageView.invalidate();
        }
        invalidate();
    }

    /** Scales the picture up and moves it the least so that it covers the whole area. */
    private void fitContent(CropState s, RectF area) {
        // Works in the picture's axes. Example: a 300x200 frame at 90 degrees has half extents ex
        // = 100 and ey = 150, which is 200 by 300 in the picture's axes. A 400x400 bitmap then
        // needs scale max(200/400, 300/400) = 0.75, and scale only ever grows here.
        if (bitmapWidth <= 0 || bitmapHeight <= 0) return;
        double a = Math.toRadians(s.orientation + s.rotation);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        float hw = area.width() / 2, hh = area.height() / 2;
        // half extents of the area along the picture's own axes
        float ex = hw * Math.abs(cos) + hh * Math.abs(sin);
        float ey = hw * Math.abs(sin) + hh * Math.abs(cos);
        s.scale = Math.max(s.scale, Math.max(2 * ex / bitmapWidth, 2 * ey / bitmapHeight));
        // Frame centre relative to the picture centre in view axes, then turned into the picture's
        // axes.
        float dx = area.centerX() - (getWidth() / 2f + s.x);
        float dy = area.centerY() - (getHeight() / 2f + s.y);
        float du = dx * cos + dy * sin, dv = -dx * sin + dy * cos;
        // How far the frame centre may drift from the picture centre along each picture axis; 0
        // when the picture just covers the frame.
        float limU = Math.max(0, bitmapWidth * s.scale / 2 - ex), limV = Math.max(0, bitmapHeight * s.scale / 2 - ey);
        du = Math.max(-limU, Math.min(limU, du));
        dv = Math.max(-limV, Math.min(limV, dv));
        // The clamped offset is turned back into view axes, and the picture centre is placed that
        // far from the frame centre.
        dx = du * cos - dv * sin;
        dy = du * sin + dv * cos;
        s.x = area.centerX() - dx - getWidth() / 2f;
        s.y = area.centerY() - dy - getHeight() / 2f;
    }

    /** Moves the area onto target and the picture with it, so the cropped part stays the same. */
    private void followArea(CropState s, RectF area, RectF target) {
        // Example: a frame 200 wide going to 400 gives k = 2. A picture centre 50 left of the old
        // frame centre ends up 100 left of the new one at double scale. Only the widths are used,
        // since callers pass rects of one ratio.
        float k = target.width() / area.width();
        float cx = getWidth() / 2f + s.x, cy = getHeight() / 2f + s.y;
        s.x = target.centerX() + (cx - area.centerX()) * k - getWidth() / 2f;
        s.y = target.centerY() + (cy - area.centerY()) * k - getHeight() / 2f;
        s.scale *= k;
    }

    private void animateTo(final RectF toArea, final CropState to) {
        // Both ends start from the current frame and state, so a cancelled run hands over from
        // wherever it stopped.
        if (fillAnimator != null) fillAnimator.cancel();
        final RectF fromArea = areaView.getActualRectCopy();
        final CropState from = state.copy();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(250);
        // Frame, offset and scale go linearly over 250 ms; rotation, orientation and mirroring are
        // taken as they are.
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            areaView.setActualRect(new RectF(lerp(fromArea.left, toArea.left, t), lerp(fromArea.top, toArea.top, t),
                    lerp(fromArea.right, toArea.right, t), lerp(fromArea.bottom, toArea.bottom, t)));
            state.x = lerp(from.x, to.x, t);
            state.y = lerp(from.y, to.y, t);
            state.scale = lerp(from.scale, to.scale, t);
            updateMatrix();
        });
        // A copy of the list is walked, so listeners may add or remove themselves while being
        // called.
        for (Func1<ValueAnimator, ValueAnimator> listener : new ArrayList<>(onFillAnimationProcessListeners)) {
            ValueAnimator result = listener.call(animator);
            if (result != null) animator = result;
        }
        fillAnimator = animator;
        animator.start();
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    public void setLockedAspectRatio(float ratio) {
        areaView.setLockedAspectRatio(ratio);
        // 0 or less unlocks without moving anything; otherwise the frame animates to the largest
        // rect of that ratio and the picture is only re-covered.
        if (ratio <= 0 || bitmap == null) return;
        RectF target = areaView.fitInBounds(ratio);
        CropState to = state.copy();
        fitContent(to, target);
        animateTo(target, to);
    }

    public void setRotation(float angle) {
        // Changes the angle, enlarges or moves the picture just enough to cover the frame, and
        // sends no notification; onRotationEnded does that.
        state.rotation = angle;
        fitContent(state, areaView.getActualRectCopy());
        updateMatrix();
    }

    public void onRotationBegan() {
        areaView.setFrameVisibility(true);
    }

    public void onRotationEnded() {
        areaView.setFrameVisibility(false);
        notifyMatrixChanged();
    }

    public void rotate90Degrees() {
        if (bitmap == null) return;
        RectF area = areaView.getActualRectCopy();
        // Offset of the picture centre from the frame centre, turned a quarter. Example: 10 to the
        // right becomes 10 above.
        float cx = getWidth() / 2f + state.x - area.centerX(), cy = getHeight() / 2f + state.y - area.centerY();
        // Orientation steps 0, 270, 180, 90, 0.
        state.orientation = (state.orientation + 270) % 360;
        // a quarter turn to the left about the area centre
        state.x = area.centerX() + cy - getWidth() / 2f;
        state.y = area.centerY() - cx - getHeight() / 2f;
        float lock = areaView.getLockAspectRatio();
        // A locked ratio is inverted, since the frame turns with the picture.
        if (lock > 0) areaView.setLockedAspectRatio(1 / lock);
        // The frame as turned about its centre, with width and height swapped; the picture then
        // follows it out to the largest fitting rect, with no animation.
        RectF turned = new RectF(area.centerX() - area.height() / 2, area.centerY() - area.width() / 2,
                area.centerX() + area.height() / 2, area.centerY() + area.width() / 2);
        RectF target = areaView.fitInBounds(turned.width() / turned.height());
        followArea(state, turned, target);
        areaView.setActualRect(target);
        fitContent(state, target);
        updateMatrix();
        notifyMatrixChanged();
    }

    public void flipHorizontal() {
        flip(true);
    }

    public void flipVertical() {
        flip(false);
    }

    /** Mirrors the picture about the area's middle line; kept in the picture's own axes. */
    private void flip(boolean horizontal) {
        if (bitmap == null) return;
        RectF area = areaView.getActualRectCopy();
        // The mirror flips turning direction, so both angles are negated: orientation 90 becomes
        // 270, while 0 and 180 stay.
        if (horizontal) state.mirrorX = !state.mirrorX;
        else state.mirrorY = !state.mirrorY;
        state.rotation = -state.rotation;
        state.orientation = (360 - state.orientation) % 360;
        // Reflects the picture centre across the frame's middle line. Example: with the frame
        // centred in the view, x = 30 becomes -30.
        if (horizontal) state.x = 2 * (area.centerX() - getWidth() / 2f) - state.x;
        else state.y = 2 * (area.centerY() - getHeight() / 2f) - state.y;
        updateMatrix();
        notifyMatrixChanged();
    }

    /** {bitmap corners, area corners}, both top-left, top-right, bottom-right, bottom-left, in bitmap pixels. */
    public PointF[][] getResultPointsTransform() {
        // The frame's corners are mapped through the inverse of the display matrix. With
        // straightening or mirroring they form a turned or swapped quadrilateral in the bitmap;
        // their order follows the frame on screen.
        if (bitmap == null) return null;
        Matrix inverse = new Matrix();
        buildMatrix(state).invert(inverse);
        RectF a = areaView.getActualRectCopy();
        float[] p = {a.left, a.top, a.right, a.top, a.right, a.bottom, a.left, a.bottom};
        inverse.mapPoints(p);
        PointF[] from = {new PointF(0, 0), new PointF(bitmapWidth, 0), new PointF(bitmapWidth, bitmapHeight), new PointF(0, bitmapHeight)};
        PointF[] to = {new PointF(p[0], p[1]), new PointF(p[2], p[3]), new PointF(p[4], p[5]), new PointF(p[6], p[7])};
        return new PointF[][]{from, to};
    }

    private void notifyMatrixChanged() {
        // With no listeners nothing is posted.
        if (matrixChangeListeners.isEmpty()) return;
        matrixChangeDebounce.postDelay(() -> {
            for (Runnable r : new ArrayList<>(matrixChangeListeners)) r.run();
        }, 300);
    }

    @Override
    public void onAreaChangeBegan() {
        // Stops a running fill where it is, so it does not fight the drag.
        if (fillAnimator != null) fillAnimator.cancel();
    }

    @Override
    public void onAreaChange() {
    }

    @Override
    public void onAreaChangeEnded() {
        // The frame grows back to the largest rect of its new ratio and the picture zooms with it,
        // keeping the chosen part. Example: a 200x100 frame in 800x800 bounds goes to 800x400, so
        // k = 4.
        RectF area = areaView.getActualRectCopy();
        RectF target = areaView.fitInBounds(area.width() / area.height());
        CropState to = state.copy();
        followArea(to, area, target);
        fitContent(to, target);
        animateTo(target, to);
        notifyMatrixChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached for touches the frame did not take; every event goes to the pinch detector
        // first.
        if (!isEnabled() || bitmap == null) return false;
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // focus of the fingers that stay down
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float fx = 0, fy = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            fx += event.getX(i);
            fy += event.getY(i);
            count++;
        }
        if (count > 0) {
            fx /= count;
            fy /= count;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (fillAnimator != null) fillAnimator.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch the scale listener has already kept the focus point fixed; this
                // adds the movement of the focus itself.
                state.x += fx - lastFocusX;
                state.y += fy - lastFocusY;
                updateMatrix();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the picture is pulled back to cover the frame, which may move or
                // enlarge it.
                fitContent(state, areaView.getActualRectCopy());
                updateMatrix();
                notifyMatrixChanged();
                break;
        }
        // Saved after every event, including extra fingers down and up, so a change of finger
        // count does not cause a jump.
        lastFocusX = fx;
        lastFocusY = fy;
        return true;
    }
}
