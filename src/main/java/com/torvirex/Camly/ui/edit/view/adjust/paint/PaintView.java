/*
 * Image view that draws its bitmap through a pluggable paint controller, using a matrix composed
 * from the image's own fit and an optional pan-and-zoom controller. It also owns a loupe view
 * added to the edit activity's main layout, which follows this view on invalidate and visibility
 * changes and is removed on detach. Touch events go to the base view and then to the paint
 * controller, and after a release the view keeps redrawing for a short time so matrix animations
 * show up.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.Utils;

public class PaintView extends AppCompatImageView {

    /**
     * Milliseconds after the last release during which the redraw loop keeps running.
     */
    public static final int MAX_ANIMATION_TIME = 250;

    private PaintController paintController;
    private MatrixControllerBaseLight matrixController;

    private LoupeView loupeView;

    private long lastTouchTime = System.currentTimeMillis();
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // Removing pending copies first keeps a new run() from starting a second loop next to
            // one already posted.
            handler.removeCallbacks(this);
            invalidate();
            if (System.currentTimeMillis() - lastTouchTime < MAX_ANIMATION_TIME) {
                handler.postDelayed(this, 1);
            }
        }
    };

    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context) {
        super(context);
        init();
    }

    private void init() {
        loupeView = new LoupeView(getContext());

        loupeView.setPaintView(this);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The loupe covers the whole main layout only when the context resolves to the edit
        // activity; otherwise it exists but is never attached.
        if (Utils.getEditActivity(getContext()) instanceof EditActivity)
            Utils.getEditActivity(getContext()).getMainLayout().addView(loupeView, fl);

        // A line controller is the default, so paintController is set before any draw, touch or
        // configuration callback.
        switchPaintController(new LinePaintController());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

    }

    @Override
    public Matrix getImageMatrix() {
        if (matrixController == null || matrixController.getMatrix() == null || matrixController.getExternalRect() == null) {
            return super.getImageMatrix();
        }

        // Composes the base fit matrix, view pixels to the external rect, a y flip, the controller
        // matrix, a y flip back, then back to pixels; the flips convert between screen y-down and
        // the controller's y-up space.
        Matrix toExternalMatrix = new Matrix();
        RectF imageRect = new RectF(0, 0, getWidth(), getHeight());
        toExternalMatrix.setRectToRect(imageRect, matrixController.getExternalRect(), Matrix.ScaleToFit.FILL);
        Matrix fromExternalMatrix = new Matrix();
        fromExternalMatrix.setRectToRect(matrixController.getExternalRect(), imageRect, Matrix.ScaleToFit.FILL);

        Matrix matrix = new Matrix(super.getImageMatrix());
        {
            matrix.postConcat(toExternalMatrix);
        }
        {
            matrix.postScale(1, -1);
            matrix.postConcat(matrixController.getMatrix());
            matrix.postScale(1, -1);
        }
        {
            matrix.postConcat(fromExternalMatrix);
        }

        return matrix;
    }

    public PaintController getPaintController() {
        return paintController;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (loupeView != null) {
            loupeView.invalidate();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        paintController.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (Utils.getEditActivity(getContext()) instanceof EditActivity)
            Utils.getEditActivity(getContext()).getMainLayout().removeView(loupeView);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getImageMatrix() == null) {
            return;
        }
        if (getDrawable() == null) {
            return;
        }
        if ((getDrawable() instanceof BitmapDrawable) == false) {
            return;
        }

        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        Bitmap bitmap = drawable.getBitmap();
        if (bitmap == null) {
            return;
        }
        if (bitmap.isRecycled()) {
            return;
        }

        if (paintController == null) {
            return;
        }

        // Passes the composed matrix so the controller draws the bitmap with the current pan and
        // zoom.
        paintController.draw(canvas, bitmap, getImageMatrix());

        RectF r = new RectF(0, 0, 100, 100);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base view handles the event first, and the result is true if either one consumed it.
        boolean superResult = super.onTouchEvent(event);
        boolean controllerResult = false;

        if (paintController != null) {
            controllerResult = paintController.onTouchEvent(event, this);
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
            // Restarts the redraw loop, timed from this release.
            lastTouchTime = System.currentTimeMillis();
            runnable.run();
        }

        return superResult || controllerResult;
    }

    public void setMatrixController(MatrixControllerBaseLight controller) {
        this.matrixController = controller;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (loupeView != null) {
            loupeView.setVisibility(visibility);
        }
    }

    public void switchPaintController(PaintController controller) {
        // The outgoing controller is recycled before the new one is initialized, and a
        // BasePaintController receives this view before init runs.
        if (paintController != null) {
            paintController.recycle();
        }
        if (controller instanceof BasePaintController) {
            ((BasePaintController) controller).setPaintView(this);
        }
        paintController = controller;
        paintController.init(getContext());
        invalidate();
    }
}
