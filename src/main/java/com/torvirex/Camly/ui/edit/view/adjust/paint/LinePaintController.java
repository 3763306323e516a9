/*
 * Lets the user place a straight-edged gradient band over the image and turns it into an alpha
 * mask. Two handle points in bitmap coordinates mark the band's edges, and a center point sits
 * midway between them. Every drawing and hit-testing step first rotates the handles by the
 * negative total rotation so the band lies horizontal, works on plain y values, then rotates them
 * back. onScroll picks one line per gesture and passes moves to onPointMoved, which keeps only
 * motion across the band. getMask and applayTo reuse drawGradient to render the same band at
 * bitmap scale.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class LinePaintController extends BasePaintController {
    /**
     * Handles for the band's two edges, in bitmap coordinates; they are rotated in place while
     * drawing or hit-testing and restored afterwards, so between calls they hold the rotated
     * positions.
     */
    private PointF pointTop = new PointF();
    private PointF pointBottom = new PointF();
    private Drawable pointDrawable;
    private Drawable pointCenterDrawable;
    private Drawable gradientDrawable;

    private float shadowWidth;
    private float lineWidth;

    /**
     * Half-length of the on-screen lines and band rectangles, which extend this far on both sides
     * of x zero; the default of 1000 holds until init replaces it with the larger display
     * dimension.
     */
    private int screenDimension = 1000;
    private boolean isInited = false;

    private int transparentWhiteColor = Color.parseColor("#80ffffff");

    private enum Type {
        center,
        top,
        bottom,
        none
    }

    /**
     * Line grabbed by the current gesture; it stays set across scroll events and is cleared on
     * down, up, cancel, outside or a second pointer.
     */
    private Type lineSelected = Type.none;

    public LinePaintController(){

    }

    @Override
    protected void onSizeChanged(int screenW, int screenH) {
        super.onSizeChanged(screenW, screenH);

        // Integer division puts the top handle at a quarter and the bottom handle at three
        // quarters of the height, both horizontally centered; for 1080 by 1920 they land at (540,
        // 480) and (540, 1440).
        pointTop.set(screenW /2, screenH/4);
        pointBottom.set(screenW /2, 3 * screenH /4);
    }

    @Override
    public void init(Context context) {
        // Later calls return at once, so the two handles are added to the movable points only once
        // and the drawables load a single time.
        if (isInited) return;
        isInited = true;

        super.init(context);

        pointDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_point);
        pointCenterDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_center_point);
        gradientDrawable = context.getResources().getDrawable(R.drawable.edit_light_gradient_mask_line);

        addPointForMove(pointTop);
        addPointForMove(pointBottom);

        Rect displaySize = Utils.getDisplaySize(context);
        screenDimension = Math.max(displaySize.width(), displaySize.height());
        lineWidth = Utils.dpToPx(1.5f, context);
        shadowWidth = Utils.dpToPx(3f, context);
    }

    private void drawInners(Canvas canvas, Matrix matrix){
        // CLEAR erases whatever it covers, so the color set here does not show; drawLineGradient
        // fills the area above the band with this paint.
        getPaint().setColor(0xffff0000);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        getPaint().setStrokeWidth(0);
        getPaint().setStyle(Paint.Style.FILL);

        drawLineGradient(canvas, matrix, getPaint());
    }

    private void drawLineGradient(Canvas canvas, Matrix matrix, Paint paint){
        canvas.save();

        List<PointF> pins = new ArrayList<PointF>();
        pins.add(pointTop);
        pins.add(pointBottom);

        // Rotating the handles by minus the angle and the canvas by plus the angle, both about the
        // center in screen space, lets the band be drawn as horizontal rectangles that end up
        // rotated on screen.
        float rotationTotalDegrees = (float) getRotationTotalDegrees();
        rotatePointsToAngle(pins, -rotationTotalDegrees);
        PointF rotationCenter = convertBitmapPointToScreen(matrix, getCenterPoint());
        canvas.rotate(rotationTotalDegrees, rotationCenter.x, rotationCenter.y);

        PointF pointTop = convertBitmapPointToScreen(matrix, this.pointTop);
        PointF pointBottom = convertBitmapPointToScreen(matrix, this.pointBottom);
        float minY = Math.min(pointTop.y, pointBottom.y);
        float maxY = Math.max(pointTop.y, pointBottom.y);

        // Everything above the band's upper edge, out to screenDimension in each direction, is
        // filled with the current paint, which drawInners sets to CLEAR.
        RectF rectTransp = new RectF(-screenDimension, -screenDimension, screenDimension, minY);
        canvas.drawRect(rectTransp, getPaint());

        Rect rect = new Rect(-screenDimension, (int)minY, screenDimension, (int)maxY);
        // The gradient bitmap is drawn with DST_OUT across the band, so it removes destination
        // alpha in proportion to its own alpha between minY and maxY.
        if(gradientDrawable instanceof BitmapDrawable)
            ((BitmapDrawable)gradientDrawable).getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        gradientDrawable.setBounds(rect);
        gradientDrawable.draw(canvas);

        canvas.drawRect(rectTransp, getPaint());

        // Rotating the handles back before canvas.restore keeps the stored points in rotated form
        // for the next draw or touch.
        rotatePointsToAngle(pins, rotationTotalDegrees);
        canvas.restore();
    }


    private void drawOval(Canvas canvas, Matrix matrix) {
        // Each line is stroked twice: first a wide, dark, translucent stroke of shadowWidth, then
        // a narrower light stroke of lineWidth on top, so the light line shows a dark outline.
        getPaint().setColor(0x8e000000);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(shadowWidth);
        getPaint().setStyle(Paint.Style.STROKE);
        drawLineAbstract(canvas, matrix, getPaint());

        getPaint().setColor(0xccffffff);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(lineWidth);
        getPaint().setStyle(Paint.Style.STROKE);
        drawLineAbstract(canvas, matrix, getPaint());
    }

    private void drawPoints(Canvas canvas, Matrix matrix) {
        drawDrawableByPointAtBitmap(pointDrawable, pointTop, matrix, canvas);
        drawDrawableByPointAtBitmap(pointDrawable, pointBottom, matrix, canvas);

        drawDrawableByPointAtBitmap(pointCenterDrawable, getCenterPoint(), matrix, canvas);
    }


    private void drawLineAbstract(Canvas canvas, Matrix matrix, Paint paint){
            canvas.save();

            List<PointF> pins = new ArrayList<PointF>();
            pins.add(pointTop);
            pins.add(pointBottom);

            float rotationTotalDegrees = (float) getRotationTotalDegrees();
            rotatePointsToAngle(pins, -rotationTotalDegrees);
            PointF rotationCenter = convertBitmapPointToScreen(matrix, getCenterPoint());
            canvas.rotate(rotationTotalDegrees, rotationCenter.x, rotationCenter.y);


            PointF pointTop = convertBitmapPointToScreen(matrix, this.pointTop);
            PointF pointBottom = convertBitmapPointToScreen(matrix, this.pointBottom);
            float minY = Math.min(pointTop.y, pointBottom.y);
            float maxY = Math.max(pointTop.y, pointBottom.y);
            // cy is the screen y of the rotation center, so the third line runs through the center
            // point.
            float cy = Math.max(rotationCenter.y, rotationCenter.y);

            // In the unrotated frame all three lines are horizontal and run from minus to plus
            // screenDimension; the canvas rotation then tilts them by the total angle.
            canvas.drawLine(-screenDimension, minY, screenDimension, minY, paint);
            canvas.drawLine(-screenDimension, maxY, screenDimension, maxY, paint);
            canvas.drawLine(-screenDimension, cy, screenDimension, cy, paint);

            rotatePointsToAngle(pins, rotationTotalDegrees);

            canvas.restore();
    }


    public Bitmap getMask(Bitmap source){
        Bitmap mask  = null;
        // try ever smaller sizes until the allocation succeeds
        for (int i = 2; i < 30; i++) {
            try {
                // Divisors run from 2 to 29, so the mask is at most half the source size on each
                // side; a 4000 by 3000 source first tries 2000 by 1500, and if every attempt
                // throws, mask stays null and null is returned.
                mask = Bitmap.createBitmap(source.getWidth() / i,
                        source.getHeight() / i,
                        Bitmap.Config.ARGB_8888);
                break;
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
        if (mask == null)
            return null;

        Canvas maskCanvas = new Canvas(mask);
        // The mask starts as fully opaque red, and the scale lets drawGradient work in source
        // bitmap coordinates; for the 2000 by 1500 mask above, both factors are 0.5.
        maskCanvas.drawColor(0xffff0000);
        maskCanvas.scale(mask.getWidth() * 1f / source.getWidth(),
                mask.getHeight() * 1f / source.getHeight());

        // DST_IN under the gradient keeps mask alpha in proportion to the gradient inside the
        // band, DST_OUT erases from just inside the lower edge downward, and the area above the
        // band stays opaque.
        drawGradient(source, maskCanvas, PorterDuff.Mode.DST_IN, PorterDuff.Mode.DST_OUT);
        return mask;
    }

    public Bitmap applayTo(Bitmap originalBitmap){
        // Draws into the passed bitmap itself, which Canvas requires to be mutable, and returns
        // that same instance.
        Canvas maskCanvas = new Canvas(originalBitmap);

        PorterDuff.Mode xMode = PorterDuff.Mode.DST_IN;
        PorterDuff.Mode mode = PorterDuff.Mode.DST_OUT;
        drawGradient(originalBitmap, maskCanvas, xMode, mode);

        // The paint view's drawable must be a BitmapDrawable; its bitmap is stretched to the full
        // size of originalBitmap.
        Bitmap maskBitmap = ((BitmapDrawable)getPaintView().getDrawable()).getBitmap();
        Rect maskRect = new Rect(0,0, maskBitmap.getWidth(), maskBitmap.getHeight());
        Rect destRect = new Rect(0,0, originalBitmap.getWidth(), originalBitmap.getHeight());

        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(0xffff0000);

        maskPaint.setXfermode(new PorterDuffXfermode(mode));
        maskPaint.setStrokeWidth(0);
        maskPaint.setStyle(Paint.Style.FILL);

        // DST_OVER places the paint view's bitmap behind the masked original, so it shows through
        // wherever drawGradient removed alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        maskCanvas.drawBitmap(maskBitmap, maskRect, destRect, maskPaint);

        return originalBitmap;
    }

    private void drawGradient(Bitmap originalBitmap, Canvas maskCanvas, PorterDuff.Mode gradientMode, PorterDuff.Mode eraseMode) {
        maskCanvas.save();

        List<PointF> pins = new ArrayList<PointF>();
        pins.add(pointTop);
        pins.add(pointBottom);

        float rotationTotalDegrees = (float) getRotationTotalDegrees();
        rotatePointsToAngle(pins, -rotationTotalDegrees);
        // Unlike the on-screen drawing methods, this one uses the center and the handles directly
        // in bitmap coordinates, because this canvas maps onto the bitmap.
        PointF rotationCenter = getCenterPoint();
        maskCanvas.rotate(rotationTotalDegrees, rotationCenter.x, rotationCenter.y);

        PointF pointTop = this.pointTop;
        PointF pointBottom = this.pointBottom;
        float minY = Math.min(pointTop.y, pointBottom.y);
        float maxY = Math.max(pointTop.y, pointBottom.y);

        // Rectangles reach twice the larger bitmap side on each side, which goes well past the
        // bitmap's edges at any angle when the center lies inside it; for 4000 by 3000 the span is
        // minus 8000 to 8000.
        int width = Math.max(originalBitmap.getWidth(), originalBitmap.getHeight());
        Rect rect = new Rect(-width*2, (int)minY, width*2, (int)maxY);
        if(gradientDrawable instanceof BitmapDrawable)
            ((BitmapDrawable)gradientDrawable).getPaint().setXfermode(new PorterDuffXfermode(gradientMode));

        gradientDrawable.setBounds(rect);
        gradientDrawable.draw(maskCanvas);

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xffff0000);

        mPaint.setXfermode(new PorterDuffXfermode(eraseMode));
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);

        // The erase rectangle starts two pixels above maxY, overlapping the gradient's lower edge,
        // and runs down to twice the larger side.
        RectF rectF = new RectF(-width*2, maxY-2, width*2, width*2);
        maskCanvas.drawRect(rectF, mPaint);

        rotatePointsToAngle(pins, rotationTotalDegrees);
        maskCanvas.restore();
    }

    private void normalizeCenterPoint(){
        if (getCenterPoint().x < 0 && getCenterPoint().y >= 0 ){
            float centerY = getCenterPoint().y;
            getHeight();
        }
    }

    @Override
    protected void onPointMoved(PointF point, PointF moveVector) {
        super.onPointMoved(point, moveVector);

        // The moved position and the handle are unrotated together and only the y difference is
        // applied, so a drag moves the edge across the band and never along it; at zero rotation a
        // move of (5, 10) shifts the handle by (0, 10). Since the handle is in the list, rotating
        // back carries the change into its stored position.
        if (point == pointTop){
            PointF movedPoint = new PointF(pointTop.x + moveVector.x, pointTop.y + moveVector.y);
            List<PointF> pins = new ArrayList<PointF>();
            pins.add(movedPoint);
            pins.add(pointTop);

            float rotateAngle = (float) getRotationTotalDegrees();
            rotatePointsToAngle(pins, -rotateAngle);

            float moveAcross = movedPoint.y - pointTop.y;

            pointTop.set(pointTop.x, pointTop.y + moveAcross);

            rotatePointsToAngle(pins, rotateAngle);

            // After either edge moves, the center is reset to the midpoint of the two handles.
            getCenterPoint().set(pointTop.x + (pointBottom.x - pointTop.x) / 2, pointTop.y + (pointBottom.y - pointTop.y) / 2);
            normalizeCenterPoint();
        }

        if (point == pointBottom){
            PointF movedPoint = new PointF(pointBottom.x + moveVector.x, pointBottom.y + moveVector.y);
            List<PointF> pins = new ArrayList<PointF>();
            pins.add(movedPoint);
            pins.add(pointBottom);

            float rotateAngle = (float) getRotationTotalDegrees();
            rotatePointsToAngle(pins, -rotateAngle);

            float moveAcross = movedPoint.y - pointBottom.y;

            pointBottom.set(pointBottom.x, pointBottom.y + moveAcross);

            rotatePointsToAngle(pins, rotateAngle);

            getCenterPoint().set(pointTop.x + (pointBottom.x - pointTop.x) / 2, pointTop.y + (pointBottom.y - pointTop.y) / 2);
            normalizeCenterPoint();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView paintView) {
        // A new gesture starts with no line selected, and its end clears the selection as well, so
        // onScroll picks a line afresh for each gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            lineSelected = Type.none;
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
            lineSelected = Type.none;
        }

        return super.onTouchEvent(event, paintView);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Two or more pointers drop any selected line before the base class sees the event.
        if (e2.getPointerCount() >= 2){
            lineSelected = Type.none;
        }

        if (super.onScroll(e1, e2, distanceX, distanceY)) return true;

        PointF start = new PointF(e1.getX(), e1.getY());
        PointF end = new PointF(e2.getX(), e2.getY());
        PointF moveVector = new PointF(-distanceX, -distanceY);

        // Start, end and move vector are converted to bitmap coordinates so they can be compared
        // with the stored handles.
        start = convertScreenPointToBitmap(getImageMatrix(), start);
        end = convertScreenPointToBitmap(getImageMatrix(), end);
        moveVector = convertScreenVectorToBitmap(getImageMatrix(), moveVector);

        // Hit-testing runs only while no line is selected: the touch start and both handles are
        // unrotated, and the start's y is compared with each line's y within the touch slop.
        if (lineSelected == Type.none) {
            List<PointF> pins = new ArrayList<PointF>();
            pins.add(start);
            pins.add(pointTop);
            pins.add(pointBottom);

            float rotateAngle = (float) getRotationTotalDegrees();
            rotatePointsToAngle(pins, -rotateAngle);

            if (Math.abs(start.y - pointTop.y) < getTouchSlopOnBitmap()) {
                lineSelected = Type.top;
            }

            if (Math.abs(start.y - pointBottom.y) < getTouchSlopOnBitmap()) {
                lineSelected = Type.bottom;
            }

            // The checks run top, bottom, center, so when the start lies within slop of several
            // lines the later check wins: center beats bottom, which beats top.
            if (Math.abs(start.y - getCenterPoint().y) < getTouchSlopOnBitmap()) {
                lineSelected = Type.center;
            }

            rotatePointsToAngle(pins, rotateAngle);
        }

        // A selected line takes every later scroll of the gesture, even if the finger drifts off
        // it; with no line hit, false is returned.
        if (lineSelected == Type.bottom){
            onPointMoved(pointBottom, moveVector);
            return true;
        }

        if (lineSelected == Type.top){
            onPointMoved(pointTop, moveVector);
            return true;
        }

        if (lineSelected == Type.center){
            onPointMoved(getCenterPoint(), moveVector);
            return true;
        }

        return false;
    }
}
