/*
 * Runs mesh warping through one shared background executor and sends view redraws back to the main
 * thread.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation

import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.View

import com.torvirex.Camly.utils.SingleTaskExecutor

object MashApplierThread : SingleTaskExecutor() {

    init {
        // The first queued task raises the executor thread's priority for the warps that follow.
        execute {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
        }
    }

    fun applyPaths(
        mVerts: FloatArray,
        count: Int,
        bitmapOrigSize: android.graphics.Point,
        imageMatrix: android.graphics.Matrix,
        anchors: List<PointF>,
        pathsPointsList: List<android.graphics.Path>
    ) {

        execute {
            // The lambda's argument becomes the applier's cancel signal, so a run can be stopped
            // through the executor's flag.
            MashApplier(it).applyPaths_(mVerts, count, bitmapOrigSize, imageMatrix, anchors, pathsPointsList)
        }
    }

    fun invalidateView(view: View) {
        execute(false) {
            // Views must be invalidated on the main thread, so the call is posted to the main
            // looper.
            Handler(Looper.getMainLooper()).post {
                view.invalidate()
            }
        }
    }
}
