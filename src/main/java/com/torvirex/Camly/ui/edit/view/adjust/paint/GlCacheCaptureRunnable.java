/*
 * Given the GL10 context, recycles the controller's previous cacheGl, reads the surface's full
 * width and height of pixels into a new cacheGl, and records the seek bar percent it was taken at
 * so the controller can compare it later. It then posts a GlCacheRefreshRunnable to the main
 * looper so the redraw happens there, and any throwable is printed and dropped.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.torvirex.Camly.utils.Utils;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

// Captures the current GL frame into the controller's cache, then redraws on the main thread
class GlCacheCaptureRunnable implements GPUImageRenderer.RunnableGl {
    final WandPaintController controller;
    final SurfaceView glSurfaceView;

    GlCacheCaptureRunnable(WandPaintController controller, SurfaceView glSurfaceView) {
        this.controller = controller;
        this.glSurfaceView = glSurfaceView;

    }

    @Override
    public void run(GL10 gl) {
        try{
            Utils.resycle(controller.cacheGl);
            controller.cacheGl = Utils.saveGlPixels(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
            if(controller.basePercentViewFragment != null && controller.basePercentViewFragment.getSeekBar() != null)
                controller.cacheGlPercent = controller.basePercentViewFragment.getSeekBar().getPercent();

            new Handler(Looper.getMainLooper()).post(new GlCacheRefreshRunnable(this));
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
