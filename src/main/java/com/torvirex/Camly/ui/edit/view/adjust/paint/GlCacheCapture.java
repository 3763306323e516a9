/*
 * Runs on the GPU renderer with a GL10 handle, reads the whole GL surface into the controller's
 * cacheGl, records the seek-bar percent it was rendered at, then posts a redraw of the controller
 * to the main looper.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.torvirex.Camly.utils.Utils;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

class GlCacheCapture implements GPUImageRenderer.RunnableGl {
    final FingerPaintController controller;
    final SurfaceView glSurfaceView;

    GlCacheCapture(FingerPaintController controller, SurfaceView glSurfaceView) {
        this.controller = controller;
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    public void run(GL10 gl) {
        try {
            // The previous capture is freed before being replaced.
            Utils.resycle(controller.cacheGl);
            controller.cacheGl = Utils.saveGlPixels(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
            if (controller.basePercentViewFragment != null && controller.basePercentViewFragment.getSeekBar() != null) {
                controller.cacheGlPercent = controller.basePercentViewFragment.getSeekBar().getPercent();
            }
            // Invalidation is posted to the main looper rather than done from this renderer
            // callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    controller.invalidate();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
