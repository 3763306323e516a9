/*
 * Each drag is worked out from the rect and the touch point saved at ACTION_DOWN. controlAt picks
 * the corner or edge under the finger, and moveControl rebuilds the rect from that snapshot plus
 * the total finger offset. It then applies the bounds and a 64dp minimum size, and either
 * keepRatio or the magnet lines. The listener hears the begin, each change and the end of a drag,
 * and the grid is shown only during the drag. onDraw dims the four strips outside actualRect,
 * draws the frame and, when corner moves are allowed, L-shaped handles.
 */
package org.telegram.ui.Components.Crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * The crop frame: dims what lies outside the actual rect and lets its corners and edges be dragged
 * inside the bounds the crop view gives. With a locked aspect ratio the frame keeps it; in free
 * mode with magnet lines on, dragged edges stick to the bounds' edges and middle lines.
 */
public class CropAreaView extends View {

    /**
     * Which edges a drag moves; activeControl holds NONE whenever no drag is in progress.
     */
    public enum Control {
        NONE, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT, TOP, LEFT, BOTTOM, RIGHT
    }

    /**
     * Called in the order began, change (once per move), ended for each drag that hit a control.
     */
    public interface AreaViewListener {
        void onAreaChangeBegan();

        void onAreaChange();

        void onAreaChangeEnded();
    }

    /**
     * Only used when no ratio is locked; a locked ratio takes keepRatio instead.
     */
    public boolean isMagnetLinesEnable = false;
    /**
     * When false, ACTION_DOWN is refused, so no drag can start, and the corner handles are not
     * drawn.
     */
    public boolean isCornersMoveEnable = true;
    /** Ratio (width / height) the frame starts with for a new bitmap; 0 takes the bitmap's. */
    public float initialAspectRatio = 0;

    /**
     * The frame in view pixels; the only rect drawn and handed out through getActualRectCopy.
     */
    private final RectF actualRect = new RectF();
    /**
     * Limits every drag; also the area fitInBounds centres its result in.
     */
    private final RectF bounds = new RectF();
    /**
     * The rect at ACTION_DOWN; moves start from it each time, so a clamp applied earlier in the
     * drag is undone when the finger comes back.
     */
    private final RectF startRect = new RectF();
    /**
     * Width over height; any value above 0 is enforced by keepRatio, 0 leaves the frame free.
     */
    private float lockAspectRatio = 0;
    /**
     * Grid lines are drawn only while this is true.
     */
    private boolean frameVisible = false;
    private Control activeControl = Control.NONE;
    private float startX, startY;
    private AreaViewListener listener;

    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropAreaView(Context context) {
        this(context, null);
    }

    public CropAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AndroidUtilities.init(context);
        // init comes first so the dp values below use this context's density.
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(AndroidUtilities.dp(1));
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(AndroidUtilities.dp(3));
        gridPaint.setColor(0x66ffffff);
        gridPaint.setStrokeWidth(AndroidUtilities.dp(1) / 2f);
    }

    public void setListener(AreaViewListener listener) {
        this.listener = listener;
    }

    /**
     * A copy, so callers cannot move the frame without going through setActualRect.
     */
    public RectF getActualRectCopy() {
        return new RectF(actualRect);
    }

    public void setActualRect(RectF rect) {
        if (rect == null) return;
        actualRect.set(rect);
        invalidate();
    }

    /**
     * Does not redraw or move the frame; it only limits later drags and fitInBounds.
     */
    public void setBounds(RectF rect) {
        bounds.set(rect);
    }

    public RectF getBounds() {
        return new RectF(bounds);
    }

    public float getLockAspectRatio() {
        return lockAspectRatio;
    }

    /**
     * Does not reshape the current frame; the ratio is enforced from the next drag.
     */
    public void setLockedAspectRatio(float ratio) {
        lockAspectRatio = ratio;
    }

    public void setFrameVisibility(boolean visible) {
        frameVisible = visible;
        invalidate();
    }

    /** The largest rect of the given ratio inside the bounds, centred in them. */
    public RectF fitInBounds(float aspectRatio) {
        // Example: bounds 1000x500 with ratio 1 gives w/h = 2 > 1, so w = 500 and a 500x500 square
        // centred in the bounds; ratio 0 returns the bounds as they are.
        float w = bounds.width(), h = bounds.height();
        if (aspectRatio > 0) {
            if (w / h > aspectRatio) w = h * aspectRatio;
            else h = w / aspectRatio;
        }
        return new RectF(bounds.centerX() - w / 2, bounds.centerY() - h / 2, bounds.centerX() + w / 2, bounds.centerY() + h / 2);
    }

    /**
     * Each edge has a 20dp touch zone on both sides. Corners are tested first, so a point near two
     * edges takes the corner. A single edge also needs the point strictly within the frame's span
     * on the other axis.
     */
    private Control controlAt(float x, float y) {
        float touch = AndroidUtilities.dp(20);
        boolean left = Math.abs(x - actualRect.left) < touch, right = Math.abs(x - actualRect.right) < touch;
        boolean top = Math.abs(y - actualRect.top) < touch, bottom = Math.abs(y - actualRect.bottom) < touch;
        boolean inX = x > actualRect.left && x < actualRect.right, inY = y > actualRect.top && y < actualRect.bottom;
        if (left && top) return Control.TOP_LEFT;
        if (right && top) return Control.TOP_RIGHT;
        if (left && bottom) return Control.BOTTOM_LEFT;
        if (right && bottom) return Control.BOTTOM_RIGHT;
        if (top && inX) return Control.TOP;
        if (bottom && inX) return Control.BOTTOM;
        if (left && inY) return Control.LEFT;
        if (right && inY) return Control.RIGHT;
        return Control.NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false leaves the gesture to CropView, which holds this view, so
                // touches away from the frame pan or pinch the picture.
                if (!isCornersMoveEnable || !isEnabled()) return false;
                activeControl = controlAt(event.getX(), event.getY());
                if (activeControl == Control.NONE) return false;
                startX = event.getX();
                startY = event.getY();
                // Snapshot for moveControl, which always works from this rect and the offset since
                // the down point.
                startRect.set(actualRect);
                setFrameVisibility(true);
                if (listener != null) listener.onAreaChangeBegan();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activeControl == Control.NONE) return false;
                // The offset is measured from the down point, not from the previous move.
                moveControl(event.getX() - startX, event.getY() - startY);
                if (listener != null) listener.onAreaChange();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeControl == Control.NONE) return false;
                activeControl = Control.NONE;
                setFrameVisibility(false);
                if (listener != null) listener.onAreaChangeEnded();
                return true;
        }
        // Other actions, such as extra fingers, are swallowed only while a drag runs.
        return activeControl != Control.NONE;
    }

    /**
     * Each moving edge is kept at least 64dp from the opposite edge and inside the bounds; the
     * bounds clamp is applied last. Example at density 1: left 100, right 300, dx +200 gives
     * min(300, 236) = 236, so the frame stays 64 wide.
     */
    private void moveControl(float dx, float dy) {
        float min = AndroidUtilities.dp(64);
        RectF r = new RectF(startRect);
        boolean movesLeft = activeControl == Control.LEFT || activeControl == Control.TOP_LEFT || activeControl == Control.BOTTOM_LEFT;
        boolean movesRight = activeControl == Control.RIGHT || activeControl == Control.TOP_RIGHT || activeControl == Control.BOTTOM_RIGHT;
        boolean movesTop = activeControl == Control.TOP || activeControl == Control.TOP_LEFT || activeControl == Control.TOP_RIGHT;
        boolean movesBottom = activeControl == Control.BOTTOM || activeControl == Control.BOTTOM_LEFT || activeControl == Control.BOTTOM_RIGHT;
        if (movesLeft) r.left = Math.max(bounds.left, Math.min(r.left + dx, r.right - min));
        if (movesRight) r.right = Math.min(bounds.right, Math.max(r.right + dx, r.left + min));
        if (movesTop) r.top = Math.max(bounds.top, Math.min(r.top + dy, r.bottom - min));
        if (movesBottom) r.bottom = Math.min(bounds.bottom, Math.max(r.bottom + dy, r.top + min));

        if (lockAspectRatio > 0) {
            keepRatio(r, movesLeft, movesRight, movesTop, movesBottom);
        } else if (isMagnetLinesEnable) {
            // moved edges stick to the bounds' edges and middle lines
            float[] xs = {bounds.left, bounds.centerX(), bounds.right}, ys = {bounds.top, bounds.centerY(), bounds.bottom};
            // The limits keep a snap from breaking the 64dp minimum size.
            if (movesLeft) r.left = magnet(r.left, xs, r.right - min, true);
            if (movesRight) r.right = magnet(r.right, xs, r.left + min, false);
            if (movesTop) r.top = magnet(r.top, ys, r.bottom - min, true);
            if (movesBottom) r.bottom = magnet(r.bottom, ys, r.top + min, false);
        }
        actualRect.set(r);
    }

    /**
     * Lines are tried in order and the first one within 12dp wins, if it leaves the edge on the
     * allowed side of limit. Otherwise v is returned unchanged.
     */
    private static float magnet(float v, float[] lines, float limit, boolean below) {
        float reach = AndroidUtilities.dp(12);
        for (float line : lines) {
            if (Math.abs(v - line) < reach && (below ? line <= limit : line >= limit)) return line;
        }
        return v;
    }

    /** Width leads on side and corner drags, height on top and bottom drags; both fit the bounds. */
    private void keepRatio(RectF r, boolean l, boolean rt, boolean t, boolean b) {
        float ratio = lockAspectRatio;
        float w = r.width(), h = r.height();
        if ((l || rt) && !(t || b)) h = w / ratio;
        else if ((t || b) && !(l || rt)) w = h * ratio;
        else if (w / h > ratio) h = w / ratio;
        else w = h * ratio;
        // pinned sides: the opposite edge (or the middle for single-edge drags) stays put
        float ax = l ? r.right : rt ? r.left : r.centerX();
        float ay = t ? r.bottom : b ? r.top : r.centerY();
        // One-sided drags may use all the room from the pinned edge to the bound; centred growth
        // gets twice the smaller room so it stays centred.
        float maxW = l ? ax - bounds.left : rt ? bounds.right - ax : 2 * Math.min(ax - bounds.left, bounds.right - ax);
        float maxH = t ? ay - bounds.top : b ? bounds.bottom - ay : 2 * Math.min(ay - bounds.top, bounds.bottom - ay);
        if (w > maxW) { w = maxW; h = w / ratio; }
        if (h > maxH) { h = maxH; w = h * ratio; }
        // The rect is rebuilt from the pinned point, so a clamp shrinks it towards that edge or
        // centre.
        r.left = l ? ax - w : rt ? ax : ax - w / 2;
        r.right = r.left + w;
        r.top = t ? ay - h : b ? ay : ay - h / 2;
        r.bottom = r.top + h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before the owner has set a frame.
        if (actualRect.isEmpty()) return;
        float w = getWidth(), h = getHeight();
        RectF a = actualRect;
        // Top and bottom strips span the full width; the side strips only span between them, so no
        // area is dimmed twice.
        canvas.drawRect(0, 0, w, a.top, dimPaint);
        canvas.drawRect(0, a.bottom, w, h, dimPaint);
        canvas.drawRect(0, a.top, a.left, a.bottom, dimPaint);
        canvas.drawRect(a.right, a.top, w, a.bottom, dimPaint);
        if (frameVisible) {
            // Grid lines at one and two thirds of the frame.
            for (int i = 1; i < 3; i++) {
                float x = a.left + a.width() * i / 3, y = a.top + a.height() * i / 3;
                canvas.drawLine(x, a.top, x, a.bottom, gridPaint);
                canvas.drawLine(a.left, y, a.right, y, gridPaint);
            }
        }
        canvas.drawRect(a, framePaint);
        if (isCornersMoveEnable) {
            // Each handle is two 16dp strokes from a corner pointing into the frame: positive at
            // the left and top corners, negative at the right and bottom.
            float len = AndroidUtilities.dp(16);
            float[] xs = {a.left, a.right}, ys = {a.top, a.bottom};
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    float sx = i == 0 ? len : -len, sy = j == 0 ? len : -len;
                    canvas.drawLine(xs[i], ys[j], xs[i] + sx, ys[j], handlePaint);
                    canvas.drawLine(xs[i], ys[j], xs[i], ys[j] + sy, handlePaint);
                }
            }
        }
    }
}
