/*
 * Lets the user place a crop rectangle over the image shown in this view, then cuts the matching
 * region out of the bitmap. On a layout change, imageRect is rebuilt from the drawable's intrinsic
 * size times the image matrix scale, centred in the view, and cropRect is seeded inside it at the
 * current proportion. Touches are sorted once on ACTION_DOWN into an edge, corner, drag or outside
 * zone; later moves resize or move cropRect through adjustRectangle. Pinch and two-finger pan go
 * through the scale and gesture listeners instead, gated by isScale. Each update is built on a
 * copy and written to cropRect only if it stays inside imageRect and both sides reach touchSlop.
 */
package com.torvirex.Camly.ui.edit.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.Utils;

/**
 * The image scaling and drawing stay with AppCompatImageView; this class adds crop state and touch
 * handling on top of it.
 */
public class CropView extends AppCompatImageView {

    /**
     * Last touch position in view pixels. DRAG moves by the difference between the new event and
     * this point, so it is updated after every ACTION_MOVE. Being static, it is shared by every
     * CropView instance and replaced in each initCropView.
     */
    private static Point previous;
    /**
     * Position of ACTION_DOWN. A move only starts editing once the finger is more than dragSlop
     * from here, so a tap does not nudge the rectangle.
     */
    private static Point pointDown;
    private ScaleGestureDetector scaleGestureDetector;
    private Paint paint = new Paint();
    private GestureDetector gestureDetector;

    private final static int MIN_WIDTH = 5;
    private final static int MIN_HEIGHT = 5;
    /**
     * Hit tolerance in pixels around each edge, and also the smallest width and height a committed
     * crop rectangle may have; initCropView replaces the 10 with the TOUCHSLOP_DP conversion.
     */
    private static int touchSlop = 10;
    /**
     * Movement threshold in pixels before a touch counts as an edit; initCropView recomputes it
     * from DRAG_SLOP_DP.
     */
    private static int dragSlop = 10;
    private static final int TOUCHSLOP_DP = 20;
    private static final int DRAG_SLOP_DP = 4;
    /**
     * Bounds of the displayed image in view coordinates, set by initImageRect. Every clamp and
     * range check compares against it, so resetPoints must have run before touches or crops are
     * handled.
     */
    private static RectF imageRect;
    /**
     * Current crop rectangle in view coordinates; it holds -1 on every side until resetPoints
     * places it.
     */
    private static RectF cropRect = new RectF(-1, -1, -1, -1);
    /**
     * Width divided by height that the crop keeps; 0 means free-form, which each branch tests with
     * proportion != 0 or == 0.
     */
    private float proportion = 4f / 3f;
    /**
     * True once the current single-finger gesture has moved past dragSlop; only then does a move
     * change cropRect.
     */
    private boolean isInEditMode = false;

    /**
     * Zone codes returned by getAffectedSide and switched on in adjustRectangle; OUTSIDE matches
     * no case there, so a gesture that starts outside the rectangle changes nothing.
     */
    private final static int OUTSIDE = -1;
    private final static int DRAG = 0;
    private final static int LEFT = 1;
    private final static int TOP = 2;
    private final static int RIGHT = 3;
    private final static int BOTTOM = 4;
    private final static int LEFT_TOP = 5;
    private final static int LEFT_BOTTOM = 6;
    private final static int RIGHT_TOP = 7;
    private final static int RIGHT_BOTTOM = 8;

    /**
     * Initial factor used by scaleInitialCrop around the crop centre: a free-form crop shrinks to
     * half the image size on each axis, a fixed-proportion crop keeps its fitted size.
     */
    private final static float SCALE_INITIAL_CROP_FREE = 0.5f;
    private final static float SCALE_INITIAL_CROP = 1f;


    /**
     * Zone picked on ACTION_DOWN and kept for the whole gesture, so a corner grabbed at the start
     * stays the resized corner even if the finger later crosses another edge.
     */
    private static int touchAffectedSide = OUTSIDE;

    public CropView(Context context) {
        super(context);
        initCropView();
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCropView();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initCropView();
    }

    /**
     * Shared by all constructors: builds both detectors, converts the dp slops to pixels for the
     * current display, and resets the static rectangle and points. At density 2.0, for example,
     * TOUCHSLOP_DP 20 gives touchSlop 40 px and DRAG_SLOP_DP 4 gives dragSlop 8 px.
     */
    private void initCropView() {
        this.scaleGestureDetector = new ScaleGestureDetector(getContext(), scaleListener);
        this.gestureDetector = new GestureDetector(getContext(), scrollListener);
        this.paint.setColor(Color.WHITE);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(3);
        cropRect = new RectF(-1, -1, -1, -1);
        previous = new Point();
        pointDown = new Point();
        touchSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCHSLOP_DP, this.getResources().getDisplayMetrics());
        dragSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAG_SLOP_DP, this.getResources().getDisplayMetrics());
    }


    /**
     * Pinch handler that grows or shrinks cropRect around its own centre by the detector's scale
     * factor.
     */
    private ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleDetector) {
            // Set when a pinch starts, so onTouchEvent skips single-finger editing and onScroll
            // starts moving the rectangle.
            isScale = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleDetector) {
            RectF newRect = new RectF(cropRect);
            float prevWidth = newRect.width();
            float prevHeight = newRect.height();
            PointF pointC = new PointF(newRect.centerX(), newRect.centerY());
            // Both sides scale by the same factor and the change is split equally on each side,
            // keeping the centre; 200x150 at factor 1.1 becomes 220x165, with left moving 10 out
            // and top moving 7.5 up.
            float new_width = newRect.width() * scaleDetector.getScaleFactor();
            float new_height = newRect.height() * scaleDetector.getScaleFactor();
            newRect.left = newRect.left - (new_width - prevWidth) / 2;
            newRect.right = newRect.right + (new_width - prevWidth) / 2;
            newRect.top = newRect.top - (new_height - prevHeight) / 2;
            newRect.bottom = newRect.bottom + (new_height - prevHeight) / 2;

            // shift the scaled rectangle back inside the image bounds
            if (newRect.top < imageRect.top) {
                newRect.bottom += imageRect.top - newRect.top;
                newRect.top = imageRect.top;
            }

            // Each shift keeps the size. A rectangle taller than the image is first pushed down to
            // the top border and then pushed above it again here, so isInImageRange rejects it
            // below.
            if (newRect.bottom > imageRect.bottom) {
                newRect.top -= newRect.bottom - imageRect.bottom;
                newRect.bottom = imageRect.bottom;
            }

            if (newRect.left < imageRect.left) {
                newRect.right += imageRect.left - newRect.left;
                newRect.left = imageRect.left;
            }

            if (newRect.right > imageRect.right) {
                newRect.left -= newRect.right - imageRect.right;
                newRect.right = imageRect.right;
            }


            // The result is committed only if it fits in the image and both sides stay at least
            // touchSlop, so a pinch can neither pass the image border nor shrink the rectangle
            // below the hit-zone size.
            if (isInImageRange(newRect)) {
                if (!(newRect.width() < touchSlop || newRect.height() < touchSlop)) {
                    cropRect.set(newRect);
                }
            }
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleDetector) {
        }
    };

    /**
     * True from onScaleBegin until the last finger lifts; while it is set, onScroll moves the
     * rectangle and onTouchEvent ignores edge dragging.
     */
    private boolean isScale = false;
    private GestureDetector.OnGestureListener scrollListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Pans only during a pinch; single-finger moves go through adjustRectangle.
            // GestureDetector reports distances as previous minus current position, which is why
            // they are subtracted.
            if (isScale) {
                RectF newRect = new RectF(cropRect);
                newRect.left -= distanceX;
                newRect.right -= distanceX;
                newRect.top -= distanceY;
                newRect.bottom -= distanceY;
                if (isInImageRange(newRect)) {
                    if (!(newRect.width() < touchSlop || newRect.height() < touchSlop)) {
                        cropRect.set(newRect);
                    }
                }
                invalidate();
            }
            return true;
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Errors thrown while the base view draws are printed and not rethrown.
        try {
            super.onDraw(canvas);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Rebuilds only when the bounds change, because imageRect and cropRect both depend on the
        // view size and image matrix; resetPoints runs first because scaleInitialCrop scales the
        // rectangle it produces.
        if (changed) {
            resetPoints();
            scaleInitialCrop();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Both detectors see each event before the single-finger logic below, so isScale is
        // already up to date when it is checked.
        scaleGestureDetector.onTouchEvent(motionEvent);
        gestureDetector.onTouchEvent(motionEvent);

        if (isScale) {
            // The pinch state ends only on the final pointer's ACTION_UP or on cancel; the
            // unmasked getAction does not equal ACTION_UP while a second finger is still down.
            if (motionEvent.getPointerCount() == 1 && (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE)) {
                isScale = false;
            }
            // Clearing the points and the edit flag during a pinch makes the next single-finger
            // edit start from a new ACTION_DOWN.
            previous = new Point();
            pointDown = new Point();
            isInEditMode = false;
            return true;
        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isInEditMode = false;
                    // The zone is chosen once per gesture, from the down position against the
                    // current cropRect.
                    touchAffectedSide = getAffectedSide(motionEvent.getX(), motionEvent.getY());
                    previous.set((int) motionEvent.getX(), (int) motionEvent.getY());
                    pointDown.set((int) motionEvent.getX(), (int) motionEvent.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    previous = new Point();
                    pointDown = new Point();
                    isInEditMode = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Editing turns on once the finger is more than dragSlop from the down point
                    // and stays on until ACTION_UP; with dragSlop 8, a move 6 px away is ignored
                    // and one 10 px away starts editing.
                    if (dragSlop < getDistanceDots(pointDown, motionEvent.getX(), motionEvent.getY())) {
                        isInEditMode = true;
                    }
                    if (isInEditMode) {
                        adjustRectangle((int) motionEvent.getX(), (int) motionEvent.getY());
                        invalidate();
                    }
                    // previous is updated even before editing starts, so the first DRAG step after
                    // passing dragSlop moves only by the last event's delta, not the whole
                    // distance from the down point.
                    previous.set((int) motionEvent.getX(), (int) motionEvent.getY());
                    break;
            }
        }
        return true;
    }

    /**
     * Builds a candidate from cropRect for the zone grabbed on ACTION_DOWN and commits it only if
     * it passes the same range and minimum-size check as the pinch.
     */
    private void adjustRectangle(int x, int y) {
        RectF newRect = new RectF(cropRect);
        float deltaX, deltaY;

        switch (touchAffectedSide) {
            case DRAG:
                // DRAG moves the whole rectangle by the finger delta, cutting each delta so the
                // edge lands on the image border instead of crossing it; with left 12 px from
                // imageRect.left, a deltaX of -20 becomes -12.
                deltaX = x - previous.x;
                deltaY = y - previous.y;
                if (newRect.left + deltaX <= imageRect.left)
                    deltaX = imageRect.left - newRect.left;
                if (newRect.right + deltaX >= imageRect.right)
                    deltaX = imageRect.right - newRect.right;
                if (newRect.top + deltaY <= imageRect.top)
                    deltaY = imageRect.top - newRect.top;
                if (newRect.bottom + deltaY >= imageRect.bottom)
                    deltaY = imageRect.bottom - newRect.bottom;
                newRect.left += deltaX;
                newRect.top += deltaY;
                newRect.right += deltaX;
                newRect.bottom += deltaY;
                break;
            case LEFT:
                // The dragged edge is set to the finger position (cropRect.left minus its distance
                // to x is x) and clamped to the image, and then the other axis is adjusted.
                deltaX = -x + cropRect.left;
                newRect.left -= deltaX;
                normolizeRect(newRect);
                if (this.proportion != 0) {
                    // grow the height to keep the proportion, split between top and bottom
                    float dw = newRect.width();
                    float dh = newRect.height();
                    // df is the height change needed for height to equal width / proportion; width
                    // 400, height 250 at 4/3 give df 50, split 25 above and 25 below unless a
                    // border blocks one side.
                    float df = dw / proportion - dh;
                    float df2 = df / 2;
                    float df1;
                    // If the top would cross the image top, it takes only the room left there and
                    // the bottom takes the remainder; the bottom check below does the reverse.
                    if (newRect.top - df2 < imageRect.top) {
                        df1 = newRect.top - imageRect.top;
                        df2 = df - df1;
                    } else {
                        df1 = df2;
                    }
                    if (newRect.bottom + df2 > imageRect.bottom) {
                        df2 = imageRect.bottom - newRect.bottom;
                        df1 = df - df2;
                    }
                    newRect.top -= df1;
                    newRect.bottom += df2;
                }
                break;
            case TOP:
                deltaY = -y + cropRect.top;
                newRect.top -= deltaY;
                normolizeRect(newRect);
                if (this.proportion != 0) {
                    // grow the width to keep the proportion, split between left and right
                    float dw = newRect.width();
                    float dh = newRect.height();
                    // df is the width change needed for width to equal height * proportion; height
                    // 300 and width 380 at 4/3 give df 20, 10 on each side when there is room.
                    float df = dh * proportion - dw;
                    float df2 = df / 2;
                    float df1;
                    if (newRect.left - df2 < imageRect.left) {
                        df1 = newRect.left - imageRect.left;
                        df2 = df - df1;
                    } else {
                        df1 = df2;
                    }
                    if (newRect.right + df2 > imageRect.right) {
                        df2 = imageRect.right - newRect.right;
                        df1 = df - df2;
                    }
                    newRect.left -= df1;
                    newRect.right += df2;
                }
                break;
            case RIGHT:
                // Same as LEFT but for the right edge: right ends at x and the height then follows
                // the new width.
                deltaX = -x + cropRect.right;
                newRect.right -= deltaX;
                normolizeRect(newRect);
                if (this.proportion != 0) {
                    float dw = newRect.width();
                    float dh = newRect.height();
                    float df = dw / proportion - dh;
                    float df2 = df / 2;
                    float df1;
                    if (newRect.top - df2 < imageRect.top) {
                        df1 = newRect.top - imageRect.top;
                        df2 = df - df1;
                    } else {
                        df1 = df2;
                    }
                    if (newRect.bottom + df2 > imageRect.bottom) {
                        df2 = imageRect.bottom - newRect.bottom;
                        df1 = df - df2;
                    }
                    newRect.top -= df1;
                    newRect.bottom += df2;
                }
                break;
            case BOTTOM:
                // Mirror of TOP for the bottom edge; the width follows the new height.
                deltaY = -y + cropRect.bottom;
                newRect.bottom -= deltaY;
                normolizeRect(newRect);
                if (this.proportion != 0) {
                    float dw = newRect.width();
                    float dh = newRect.height();
                    float df = dh * proportion - dw;
                    float df2 = df / 2;
                    float df1;
                    if (newRect.left - df2 < imageRect.left) {
                        df1 = newRect.left - imageRect.left;
                        df2 = df - df1;
                    } else {
                        df1 = df2;
                    }
                    if (newRect.right + df2 > imageRect.right) {
                        df2 = imageRect.right - newRect.right;
                        df1 = df - df2;
                    }
                    newRect.left -= df1;
                    newRect.right += df2;
                }
                break;
            case LEFT_TOP:
                // Both edges of the corner follow the finger. With a proportion, the rectangle is
                // refitted by getRectWithProportionIside and re-anchored at the opposite corner,
                // so that corner stays put.
                deltaX = -x + cropRect.left;
                deltaY = -y + cropRect.top;
                newRect.left -= deltaX;
                newRect.top -= deltaY;
                normolizeRect(newRect);

                if (proportion != 0) {

                    RectF pRect = getRectWithProportionIside(newRect, proportion);
                    // Only pRect's size is used; the right and bottom edges stay where they are.
                    newRect.left = newRect.right - pRect.width();
                    newRect.top = newRect.bottom - pRect.height();
                } else {
                    // Free-form: if an axis would fall below touchSlop, the delta is added back to
                    // that edge, reverting its move for this event.
                    if (newRect.width() < touchSlop) {
                        newRect.left += deltaX;
                    }
                    if (newRect.height() < touchSlop) {
                        newRect.top += deltaY;
                    }
                }
                break;
            case LEFT_BOTTOM:
                deltaX = -x + cropRect.left;
                deltaY = -y + cropRect.bottom;
                newRect.left -= deltaX;
                newRect.bottom -= deltaY;
                normolizeRect(newRect);

                if (proportion != 0) {
                    // Anchored at the top-right corner: left and bottom take pRect's size.
                    RectF pRect = getRectWithProportionIside(newRect, proportion);
                    newRect.left = newRect.right - pRect.width();
                    newRect.bottom = newRect.top + pRect.height();
                } else {
                    if (newRect.width() < touchSlop) {
                        newRect.left += deltaX;
                    }
                    if (newRect.height() < touchSlop) {
                        newRect.bottom += deltaY;
                    }
                }
                break;
            case RIGHT_TOP:
                deltaX = -x + cropRect.right;
                deltaY = -y + cropRect.top;
                newRect.right -= deltaX;
                newRect.top -= deltaY;
                normolizeRect(newRect);

                if (proportion != 0) {
                    // Anchored at the bottom-left corner: right and top take pRect's size.
                    RectF pRect = getRectWithProportionIside(newRect, proportion);
                    newRect.right = newRect.left + pRect.width();
                    newRect.top = newRect.bottom - pRect.height();
                } else {
                    if (newRect.width() < touchSlop) {
                        newRect.right += deltaX;
                    }
                    if (newRect.height() < touchSlop) {
                        newRect.top += deltaY;
                    }
                }
                break;
            case RIGHT_BOTTOM:
                deltaX = -x + cropRect.right;
                deltaY = -y + cropRect.bottom;
                newRect.right -= deltaX;
                newRect.bottom -= deltaY;
                normolizeRect(newRect);

                if (proportion != 0) {
                    // Anchored at the top-left corner: right and bottom take pRect's size.
                    RectF pRect = getRectWithProportionIside(newRect, proportion);
                    newRect.right = newRect.left + pRect.width();
                    newRect.bottom = newRect.top + pRect.height();
                } else {
                    if (newRect.width() < touchSlop) {
                        newRect.right += deltaX;
                    }
                    if (newRect.height() < touchSlop) {
                        newRect.bottom += deltaY;
                    }
                }
                break;
        }
        // Final gate shared by every zone; a rejected candidate leaves cropRect as it was rather
        // than partly applied.
        if (isInImageRange(newRect)) {
            if (!(newRect.width() < touchSlop || newRect.height() < touchSlop)) {
                cropRect.set(newRect);
            }
        }
    }

    /**
     * Clamps each edge to imageRect separately, without keeping the size, so an edge pushed past
     * the border stops there and the rectangle shrinks.
     */
    private void normolizeRect(RectF rect) {
        if (rect.left < imageRect.left) rect.left = imageRect.left;
        if (rect.top < imageRect.top) rect.top = imageRect.top;
        if (rect.right > imageRect.right) rect.right = imageRect.right;
        if (rect.bottom > imageRect.bottom) rect.bottom = imageRect.bottom;
    }

    /**
     * Returns the largest rectangle of the given width/height ratio centred in fromRect, filling
     * its full width or its full height. For 800x480 at 4/3, full width would need height 600 >
     * 480, so width becomes 480 * 4/3 = 640, centred with 80 cut from each side.
     */
    private RectF getRectWithProportionIside(RectF fromRect, float width_height_proportion) {
        RectF rect = new RectF();

        float width = fromRect.width();
        float height = fromRect.height();
        float width_by_proportion = height * width_height_proportion;
        float height_by_proportion = width / width_height_proportion;

        if (height_by_proportion <= height) {
            rect.left = fromRect.left;
            rect.right = fromRect.right;
            rect.top = fromRect.centerY() - height_by_proportion / 2;
            rect.bottom = fromRect.centerY() + height_by_proportion / 2;
        } else if (width_by_proportion <= width) {
            rect.top = fromRect.top;
            rect.bottom = fromRect.bottom;
            rect.left = fromRect.centerX() - width_by_proportion / 2;
            rect.right = fromRect.centerX() + width_by_proportion / 2;
        }
        return rect;
    }

    // determines which edge, corner or the inner area of the crop rectangle the touch hits
    private static int getAffectedSide(float x, float y) {
        // Each side flag is a band 2 * touchSlop wide, centred on that edge; with touchSlop 40 and
        // left at 100, x from 60 to 140 counts as the left side.
        boolean rightSide, leftSide;

        boolean inOutside = !isActionInsideRectangle(x, y);
        leftSide = (x >= cropRect.left - touchSlop && x <= cropRect.left + touchSlop);
        rightSide = (x >= cropRect.right - touchSlop && x <= cropRect.right + touchSlop);
        boolean topSide = (y >= cropRect.top - touchSlop && y <= cropRect.top + touchSlop);
        boolean bottomSide = (y >= cropRect.bottom - touchSlop && y <= cropRect.bottom + touchSlop);
        boolean dragSide = (x >= cropRect.left - touchSlop && x <= cropRect.right + touchSlop && y >= cropRect.top - touchSlop && y <= cropRect.bottom + touchSlop);


        if (inOutside)
            return OUTSIDE;


        // Corners are tested before single edges, so a touch in two bands resizes two edges at
        // once.
        if (leftSide && topSide) {
            return LEFT_TOP;
        }
        if (leftSide && bottomSide) {
            return LEFT_BOTTOM;
        }
        if (rightSide && topSide) {
            return RIGHT_TOP;
        }
        if (rightSide && bottomSide) {
            return RIGHT_BOTTOM;
        }


        // When bands overlap on a small rectangle, right wins over left and top over bottom; any
        // other point inside the padded rectangle is DRAG.
        if (rightSide) return RIGHT;
        else if (leftSide) return LEFT;
        else if (topSide) return TOP;
        else if (bottomSide) return BOTTOM;
        else if (dragSide) return DRAG;
        else return OUTSIDE;
    }

    /**
     * Seeds the crop from the current image bounds: the whole image for free-form, or else the
     * largest centred rectangle of the proportion. It has to run again after setProportion, which
     * only stores the value.
     */
    public void resetPoints() {
        initImageRect();
        if (proportion == 0) {
            cropRect.set(imageRect);
        } else {
            cropRect = getRectWithProportionIside(imageRect, proportion);
        }
    }

    private void initImageRect() {
        // Without a drawable, the image bounds are the whole view.
        if (getDrawable() == null) {
            imageRect = new RectF(0, 0, getWidth(), getHeight());
            return;
        }

        // Displayed size is intrinsic size times the matrix scale, placed centred in the view
        // while the matrix translation is ignored. A 4000x3000 drawable at scale 0.27 gives
        // 1080x810, centred in a 1080x1920 view with top at 960 - 405 = 555.
        float[] f = new float[9];
        getImageMatrix().getValues(f);
        final float scaleX = f[Matrix.MSCALE_X];
        final float scaleY = f[Matrix.MSCALE_Y];

        final int origW = getDrawable().getIntrinsicWidth();
        final int origH = getDrawable().getIntrinsicHeight();

        final int actW = Math.round(origW * scaleX);
        final int actH = Math.round(origH * scaleY);

        Point widthXHeight = new Point();
        widthXHeight.set(getWidth() / 2, getHeight() / 2);
        imageRect = new RectF(widthXHeight.x - actW / 2, widthXHeight.y - actH / 2, widthXHeight.x + actW / 2, widthXHeight.y + actH / 2);
    }

    /**
     * Same padded bounds as dragSide in getAffectedSide: the rectangle grown by touchSlop on every
     * side.
     */
    private static boolean isActionInsideRectangle(float x, float y) {
        return (x >= cropRect.left - touchSlop && x <= cropRect.right + touchSlop && y >= cropRect.top - touchSlop && y <= cropRect.bottom + touchSlop);
    }

    /**
     * Straight-line distance in pixels from p to (a, b), compared against dragSlop.
     */
    private double getDistanceDots(Point p, float a, float b) {
        return Math.abs(Math.sqrt((p.x - a) * (p.x - a) + (p.y - b) * (p.y - b)));
    }

    /**
     * RectF containment includes the border, so a rectangle flush with an image edge passes.
     */
    private boolean isInImageRange(RectF rect) {
        if (imageRect.contains(rect)) {
            return true;
        }
        return false;
    }

    private boolean isInImageRange(PointF rect) {
        if (imageRect.contains((int) rect.x, (int) rect.y)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the live static rectangle itself, so changes made by the caller move the crop.
     */
    public static RectF getCropRect() {
        return cropRect;
    }

    /**
     * Converts cropRect to fractions of the displayed image by shifting by the image's top-left
     * and dividing by its size. imageRect (0,555)-(1080,1365) and crop (270,755)-(810,1160) give
     * (0.25,0.2469)-(0.75,0.7469).
     */
    public RectF getCropRectPercentage() {
        RectF s = new RectF(imageRect);
        RectF n = new RectF(cropRect);
        float moveY = s.top;
        float moveX = s.left;
        float width = s.width();
        float height = s.height();
        s.top -= moveY;
        s.bottom -= moveY;
        s.left -= moveX;
        s.right -= moveX;
        n.top -= moveY;
        n.bottom -= moveY;
        n.right -= moveX;
        n.left -= moveX;

        n.left = n.left / width;
        n.right = n.right / width;
        n.top = n.top / height;
        n.bottom = n.bottom / height;

        return n;
    }

    /**
     * Resolves the bitmap the way getBitmap does and works out the same pixel crop rectangle as
     * getCroppedImage; it returns early when no usable bitmap is found.
     */
    public void addCropTransformHistory() {
        Bitmap bitmap = null;
        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }
        if (bitmap == null && Utils.getEditActivity(this) instanceof EditActivity) {
            bitmap = Utils.getEditActivity(this).getBitmap();
            if (bitmap == null || bitmap.isRecycled()){
                bitmap = null;
            }
        }
        if (bitmap==null){
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        RectF rect = getCropRectPercentage();
        rect.top = rect.top * height;
        rect.bottom = rect.bottom * height;
        rect.left = rect.left * width;
        rect.right = rect.right * width;

        int w = (int) (rect.width());
        int h = (int) (rect.height());
        if (w + rect.left >= width) {
            w = (int) (width - rect.left);
        }
        if (h + rect.top >= height) {
            h = (int) (height - rect.top);
        }
        if (h <= 0) {
            rect.left = 0;
            h = height;
        }
        if (w <= 0) {
            rect.top = 0;
            w = width;
        }
        rect.left = Math.round(rect.left);
        rect.top = Math.round(rect.top);
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
    }

    /**
     * Prefers the drawable's bitmap and falls back to the edit activity's bitmap, returning null
     * if that one is missing or recycled.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }
        if (bitmap == null && Utils.getEditActivity(this) instanceof EditActivity) {
            bitmap = Utils.getEditActivity(this).getBitmap();
            if (bitmap == null || bitmap.isRecycled()){
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Applies cropRect's fractional position to the source bitmap's pixel size, so the cut is at
     * full bitmap resolution rather than in screen pixels; without a bitmap it returns a 1x1
     * ARGB_8888 bitmap.
     */
    public Bitmap getCroppedImage() {
        Bitmap bitmap = null;
        if (getDrawable() != null && getDrawable() instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        }
        if (bitmap == null && Utils.getEditActivity(this) instanceof EditActivity) {
            bitmap = Utils.getEditActivity(this).getBitmap();
            if (bitmap == null || bitmap.isRecycled()){
                bitmap = null;
            }
        }
        if (bitmap==null){
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        RectF rect = getCropRectPercentage();
        rect.top = rect.top * height;
        rect.bottom = rect.bottom * height;
        rect.left = rect.left * width;
        rect.right = rect.right * width;

        // Width and height are truncated and then cut so the region ends inside the bitmap, which
        // Bitmap.createBitmap requires.
        int w = (int) (rect.width());
        int h = (int) (rect.height());
        if (w + rect.left >= width) {
            w = (int) (width - rect.left);
        }
        if (h + rect.top >= height) {
            h = (int) (height - rect.top);
        }
        // A zero or negative height falls back to the full bitmap height, and the width check
        // below does the same with the full width.
        if (h <= 0) {
            rect.left = 0;
            h = height;
        }
        if (w <= 0) {
            rect.top = 0;
            w = width;
        }
        // The origin is rounded while w and h stay truncated; left 1000.6 becomes 1001, and a
        // width of 1999.7 becomes 1999.
        rect.left = Math.round(rect.left);
        rect.top = Math.round(rect.top);
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;
        return Bitmap.createBitmap(bitmap, (int)rect.left, (int)rect.top, w, h);
    }


    /**
     * Scales cropRect in place around its own centre; a free-form crop equal to a 1080x810 image
     * becomes 540x405 with the same centre, and a fixed-proportion crop is unchanged.
     */
    public void scaleInitialCrop() {
        final float scale = (proportion == 0) ? SCALE_INITIAL_CROP_FREE : SCALE_INITIAL_CROP ;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale, cropRect.centerX() , cropRect.centerY());
        matrix.mapRect(cropRect);
    }

    /**
     * Only stores the width/height ratio, with 0 for free-form; cropRect is reshaped at the next
     * resetPoints.
     */
    public void setProportion(float proportion) {
        this.proportion = proportion;
    }
}
