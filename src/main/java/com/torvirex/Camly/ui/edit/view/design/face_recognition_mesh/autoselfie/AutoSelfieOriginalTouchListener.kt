/*
 * Touch listener for the GL view. Events that the dialog's onTouchGl does not handle go to a
 * lazily created matrix controller, which updates motionMatrix. That matrix then maps the
 * renderer's cube before a render and a change notice. It returns true for every event, consuming
 * all touches.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.MotionEvent
import android.view.View
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer

internal class AutoSelfieOriginalTouchListener(private val dialog: AutoSelfieGLDialog) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (!dialog.onTouchGl(v, event)) {
            // The controller is created once and reused; bitmap and view sizes are refreshed on
            // every event.
            if (dialog.matrixController == null)
                dialog.matrixController = dialog.createMatrixControllerBaseLight()
            dialog.matrixController?.setMatrix(dialog.motionMatrix)
            dialog.matrixController?.setBitmapSize(dialog.gpuImage?.bitmapSrc)
            dialog.matrixController?.setViewSize(dialog.viewGlSurface)
            dialog.matrixController?.onTouchEvent(event)
            // The untouched base CUBE is mapped each time, so the cube reflects the current matrix
            // instead of accumulating transforms.
            dialog.motionMatrix?.mapPoints(dialog.gpuImage?.renderer?.cube, GPUImageRenderer.CUBE)

            dialog.gpuImage?.requestRender()
            dialog.onMotionMatrixChanged()
        }
        return true
    }

}
