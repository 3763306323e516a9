/*
 * Runnable that prepares the dialog's filters. It finds the face in the original bitmap,
 * initialises filters with a background loaded synchronously by Universal Image Loader from the
 * model's bgOrigUrl, and updates the result filter. For face subscribers it also derives
 * auto-correction values. It then wires the blur presenter's callbacks to re-render the GL image.
 * Whether setup succeeds or throws, onDataPreloadEnd is posted with the same model.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.nostra13.universalimageloader.core.ImageLoader

internal class AutoSelfieInitTask(private val dialog: AutoSelfieGLDialog, private val initialDataModel: AutoSelfieModel?) : Runnable {

    override fun run() {
        try {
            dialog.onProgressChangeListener?.findFace(dialog.origBitmap)
            dialog.onProgressChangeListener?.initFilters(dialog.origBitmap, bgOrig = ImageLoader.getInstance().loadImageSync(initialDataModel?.bgOrigUrl))
            dialog.onProgressChangeListener?.updateResultFilter()

            if (dialog.settingsApp.isFaceSubscription) {
                dialog.autoCorrectionValueTemperature = dialog.detectTemperature()
                // Tint moves 2/5 as far from 0.5 as temperature does: temperature 1.0 gives 0.5 +
                // 0.5 * 0.4 = 0.7, 0.0 gives 0.3, and 0.5 leaves tint at 0.5.
                dialog.autoCorrectionValueTint = 0.5f + (dialog.autoCorrectionValueTemperature - 0.5f) * 2f / 5f
            }

            dialog.onProgressChangeListener?.filterBackgroundBlurPresenter?.onRedrawNeed = {
                dialog.gpuImage?.requestRender()
            }


            dialog.onProgressChangeListener?.filterBackgroundBlurPresenter?.onBgBitmapUpdateListener = {
                dialog.post {
                    dialog.checkBackgroundLock()
                    dialog.onProgressChangeListener?.onViewBlurProgressChanged(dialog.viewBlurProgress?.Progress01 ?: 0f)
                    dialog.gpuImage?.requestRender()
                }
            }

            post(1) {
                try {
                    dialog.onDataPreloadEnd(initialDataModel)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            post(1) {
                try {
                    dialog.onDataPreloadEnd(initialDataModel)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }
    }

}
