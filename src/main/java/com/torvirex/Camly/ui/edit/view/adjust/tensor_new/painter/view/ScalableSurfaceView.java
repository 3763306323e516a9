/*
 * OpenGL surface that shows a GPUImage render and lets the user pan and zoom it by touch. Touches
 * go to a MatrixControllerBaseLight holding motionMatrix, and each change maps
 * GPUImageRenderer.CUBE through that matrix into the renderer's cube and requests a frame.
 * resetMatrix sets a starting zoom based on the bitmap and view aspect ratios, then after a short
 * delay animates it back to 1 on the main thread. A touch cancels that animation.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller.MatrixControllerBaseLight;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public class ScalableSurfaceView extends GLSurfaceView {

    /**
     * The pending or running reset animation; null means none, and the polling loop in resetMatrix
     * stops once this is null.
     */
    private Animation animation;
    private GPUImage gpuImage;
    /**
     * The same instance is handed to the controller, so the controller's edits are what mapPoints
     * reads.
     */
    private Matrix motionMatrix = new Matrix();
    private MatrixControllerBaseLight matrixController;

    public ScalableSurfaceView(Context context) {
        super(context);
        init();
    }

    public ScalableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Installed in init. Field initializers run before the constructor body, so this is non-null
     * by then.
     */
    public View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Dropping the animation stops its polling loop, so the finger takes over the zoom at
            // once.
            if (animation != null) {
                animation.cancel();
                animation = null;
            }
            if (matrixController == null) {
                matrixController = createMatrixControllerBaseLight();
            }
            // Hands the current matrix, bitmap and view size to the controller on every event,
            // before it processes the event.
            matrixController.setMatrix(motionMatrix);
            matrixController.setBitmapSize(gpuImage.getBitmapSrc());
            matrixController.setViewSize(ScalableSurfaceView.this);
            matrixController.onTouchEvent(event);
            // Maps from the untouched CUBE into the renderer's own array, so transforms replace
            // each other rather than compound.
            motionMatrix.mapPoints(gpuImage.getRenderer().getCube(), GPUImageRenderer.CUBE);
            gpuImage.requestRender();
            // Consumes every event. Because of this, the view's onTouchEvent is not reached while
            // this listener is set.
            return true;
        }
    };

    /**
     * The subclass pushes every matrix change the controller reports to the renderer, not only
     * those made by touch.
     */
    private MatrixControllerBaseLight createMatrixControllerBaseLight() {
        return new MatrixControllerBaseLight(getContext()) {
            @Override
            public void updateMatrix() {
                super.updateMatrix();
                if (motionMatrix == null || gpuImage == null) {
                    return;
                }
                motionMatrix.mapPoints(gpuImage.getRenderer().getCube(), GPUImageRenderer.CUBE);
                gpuImage.requestRender();
            }
        };
    }

    private void init() {
        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(this);
        // CENTER_INSIDE fits the whole bitmap inside the surface before motionMatrix is applied.
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        setOnTouchListener(originalTouchListener);
        matrixController = createMatrixControllerBaseLight();
        matrixController.setMatrix(motionMatrix);
    }

    public GPUImage getGpuImage() {
        return gpuImage;
    }

    /**
     * Reached only when the touch listener is replaced by one that does not consume the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
        return super.onTouchEvent(event);
    }

    public void resetMatrix(Bitmap bitmap) {
        if (matrixController == null || matrixController.getMatrix() == null) {
            return;
        }
        Matrix matrix = matrixController.getMatrix();

        // Identity first, so a null or recycled bitmap leaves the image untransformed.
        matrix.setValues(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1});

        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        final int bitmapWidth = bitmap.getWidth();
        final int bitmapHeight = bitmap.getHeight();
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();
        // Example: a 1000x500 bitmap in a 500x500 view gives ratios 2 and 1, so startScale = 2.
        double ratioW = bitmapWidth * 1.0 / viewWidth;
        double ratioH = bitmapHeight * 1.0 / viewHeight;

        double minScale = Math.min(ratioW, ratioH);
        double maxScale = Math.max(ratioW, ratioH);

        // Larger ratio over smaller, so with positive sizes the start scale is 1 or more.
        final float startScale = (float) (maxScale/minScale);
        float[] array = new float[9];
        array[Matrix.MSCALE_X] = 1 * startScale;
        array[Matrix.MSKEW_X] = 0;
        array[Matrix.MSKEW_Y] = 0;
        array[Matrix.MTRANS_X] = 0;
        array[Matrix.MSCALE_Y] = 1 * startScale;
        array[Matrix.MSKEW_Y] = 0;
        array[Matrix.MTRANS_Y] = 0;
        // Bottom row of the identity matrix, with no perspective.
        array[6] = 0;
        array[7] = 0;
        array[8] = 1.0f;
        matrix.setValues(array);
        // Shows the zoomed-in start state right away, before the animation runs.
        matrixController.updateMatrix();

        if (animation != null) {
            animation.cancel();
        }
        if (animation != null) {
            animation.cancel();
        }
        // Animates the scale from startScale back to 1
        animation = new Animation() {

            private float fromScale = startScale;

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 0) {
                    return;
                }
                float[] values = new float[9];
                matrix.getValues(values);
                float scaleX = values[Matrix.MSCALE_X];
                float scaleY = values[Matrix.MSCALE_Y];
                float min = Math.min(scaleX, scaleY);
                float max = Math.max(scaleX, scaleY);
                // Finds the absolute scale wanted at this time, from fromScale down to 1, then
                // divides by the current scale to get a relative factor. Example: fromScale 2 at t
                // = 0.5 wants 1.5; current scale 2 gives a factor of 0.75.
                float scale = (float) ((fromScale * (1 - interpolatedTime) + interpolatedTime) / min);
                // Scales about the origin, so the translation is scaled as well.
                matrix.postScale(scale, scale, 0, 0);
                matrixController.updateMatrix();
                super.applyTransformation(interpolatedTime, t);
            }
        };
        animation.setDuration(250);
        Handler handler = new Handler(Looper.getMainLooper());
        // Starts 100 ms later, and only if no touch has cleared the animation meanwhile.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animation == null) {
                    return;
                }
                // start leaves the start time unset, so the first getTransformation below stamps
                // it with the same clock used on later ticks.
                animation.start();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (animation == null) {
                            return;
                        }
                        // Steps the animation by hand instead of attaching it to a view. The
                        // override never reads the Transformation, so null is passed.
                        animation.getTransformation(System.currentTimeMillis(), null);
                        if (!animation.hasEnded()) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            // Polls about every millisecond until the 250 ms run has ended.
                            handler.postDelayed(this, 1);
                        }
                    }
                };
                runnable.run();
            }
        }, 100);

    }
}
