/*
 * Image view that can overlay its image with a circular progress ring: a square-capped accent
 * stroke 3 dp wide that starts at the top and sweeps clockwise. The ring is drawn only while
 * progressVisible is set and maxProgress is positive. setProgress and setProgressVisible request a
 * redraw; setMaxProgress does not.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Utils;

public class ShareProgress extends AppCompatImageView {

    private Paint paint;
    private RectF rect = new RectF();
    private int maxProgress;
    private int progress;
    private boolean progressVisible;
    private float padding;

    public ShareProgress(Context context) {
        super(context);
        init();
    }

    public ShareProgress(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShareProgress(Context context,
            AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorAccent));
        paint.setStrokeWidth(Utils.dpToPx(3.0f, getContext()));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.SQUARE);
        // Gap subtracted from the ring's diameter in onDraw.
        padding = Utils.dpToPx(4.0f, getContext());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the ring sits on top of it.
        super.onDraw(canvas);
        {
            if (maxProgress <= 0) {
                return;
            }
            if (!progressVisible) {
                return;
            }
            // The fraction is clamped to 1 and scaled to 359 degrees, so a finished ring stops one
            // degree short of closing. Example: 25 of 100 gives -89.75, an arc of 89.75 degrees.
            float sweepAngle = -359 * Math.min(progress*1.0f/maxProgress, 1.0f);
            {
                // Square centered in the view, sized from the shorter side. Example: a 100x80 view
                // with 12 px padding gives size 68, left 16, top 6. The stroke is centered on this
                // edge, so half its width reaches into the padding.
                float size = Math.min(getWidth(), getHeight()) - padding;
                float left = 1.0f * (getWidth() - size) / 2;
                float top = 1.0f * (getHeight() - size) / 2;
                rect.set(left, top, 1.0f * getWidth() - left, 1.0f * getHeight() - top);
            }
            Path path = new Path();
            path.arcTo(rect, 0, -sweepAngle, false);
            // Arc angle 0 is at 3 o'clock; rotating -90 degrees about the center moves the start
            // to 12 o'clock.
            canvas.rotate(-90f, rect.centerX(), rect.centerY());
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Does not invalidate; the new scale is used on the next draw.
     */
    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setProgressVisible(boolean progressVisible) {
        this.progressVisible = progressVisible;
        invalidate();
    }
}
