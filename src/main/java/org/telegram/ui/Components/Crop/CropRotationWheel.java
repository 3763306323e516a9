/*
 * A horizontal drag changes the angle by one degree per 8dp, clamped to +-45 degrees, and the
 * listener hears start, each change and end. Ticks are drawn one per degree around a fixed centre
 * mark, offset by the current angle so the ruler appears to slide. Every fifth tick is longer and
 * opaque.
 */
package org.telegram.ui.Components.Crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;

/**
 * A ruler of ticks dragged sideways to straighten the picture, within +-MAX_ANGLE degrees.
 * Screens that drive the angle themselves switch its drawing (and touches) off with isDrawWhell.
 */
public class CropRotationWheel extends View {

    public interface RotationWheelListener {
        void onStart();

        void onChange(float angle);

        void onEnd(float angle);
    }

    public static final float MAX_ANGLE = 45;
    /**
     * Both the tick spacing on screen and the drag distance that makes one degree.
     */
    private static final float DEGREE_STEP_DP = 8;

    /**
     * When false, nothing is drawn and touches are refused.
     */
    public boolean isDrawWhell = true;
    private float rotation;
    /**
     * Updated on each move, so every move adds only its own change.
     */
    private float lastX;
    private RotationWheelListener rotationListener;
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropRotationWheel(Context context) {
        this(context, null);
    }

    public CropRotationWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        AndroidUtilities.init(context);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setStrokeWidth(AndroidUtilities.dp(1));
        markPaint.setColor(0xff36a2ff);
        markPaint.setStrokeWidth(AndroidUtilities.dp(2));
        markPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setTextSize(AndroidUtilities.dp(12));
    }

    public void setListener(RotationWheelListener listener) {
        rotationListener = listener;
    }

    public RotationWheelListener getRotationListener() {
        return rotationListener;
    }

    /**
     * Clamps and redraws without calling the listener; the touch handler reports the change
     * itself.
     */
    public void setRotation(float angle, boolean animated) {
        rotation = Math.max(-MAX_ANGLE, Math.min(MAX_ANGLE, angle));
        invalidate();
    }

    public float getAngle() {
        return rotation;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isDrawWhell) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (rotationListener != null) rotationListener.onStart();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger left raises the angle. Example at density 1: x going from 100
                // to 84 gives 16 / 8 = +2 degrees.
                float delta = (lastX - event.getX()) / AndroidUtilities.dp(DEGREE_STEP_DP);
                lastX = event.getX();
                setRotation(rotation + delta, false);
                if (rotationListener != null) rotationListener.onChange(rotation);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (rotationListener != null) rotationListener.onEnd(rotation);
                return true;
        }
        // Any other action, such as a second finger, is consumed too.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isDrawWhell) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float step = AndroidUtilities.dp(DEGREE_STEP_DP);
        float tick = AndroidUtilities.dp(6);
        // Half the width holds cx / step degrees. Example: width 400 at step 8 shows 25 degrees
        // either side of the current angle, plus one extra tick.
        int first = (int) Math.floor(rotation - cx / step);
        for (int deg = first; deg <= rotation + cx / step + 1; deg++) {
            float x = cx + (deg - rotation) * step;
            float len = deg % 5 == 0 ? tick * 2 : tick;
            tickPaint.setAlpha(deg % 5 == 0 ? 255 : 128);
            canvas.drawLine(x, cy - len, x, cy + len, tickPaint);
        }
        canvas.drawLine(cx, cy - tick * 2.5f, cx, cy + tick * 2.5f, markPaint);
        // US locale keeps a dot as the decimal sign.
        canvas.drawText(String.format(java.util.Locale.US, "%.1f\u00b0", rotation), cx, cy - tick * 3, markPaint);
    }
}
