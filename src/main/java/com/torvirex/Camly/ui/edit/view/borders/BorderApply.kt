/*
 * Bakes the border editor's current crop and stickers into the edited image and records the change
 * for undo. onApply reads the background bitmap and turns every sticker controller's item into a
 * StickersAction.StickerItem. It then maps the on-screen crop rectangle back into image
 * coordinates and builds a BorderAction from it. The action's result replaces the activity bitmap
 * only after an undo copy is saved and the action is pushed to history, and then the fragment is
 * closed through onCancel. The inProgress flag blocks re-entrant calls and is cleared on every
 * exit path.
 */
package com.torvirex.Camly.ui.edit.view.borders

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.BorderAction
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Utils
import com.nostra13.universalimageloader.core.ImageLoader

class BorderApply(val baseView: BorderViewFragment) {
    val context = baseView.context
    var activity: EditActivity = context as EditActivity

    var inProgress: Boolean = false

    fun onApply() {
        // A second call made while one is still running is ignored.
        if (inProgress) return
        inProgress = true
        try {
            val bitmap = baseView.imageView?.backgroundController?.bgBitmap
            if (bitmap == null) {
                inProgress = false
                return
            }

            // This is the crop rectangle in view coordinates; when it is null, nothing is applied
            // and the method just clears inProgress.
            val areaThumb = baseView.cropPresenter?.photoCropView
                    ?.cropView?.areaView?.actualRectCopy
            val area = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())

            /**Apply Stickers*/
            val mItems = baseView.imageView?.stickerController?.controllers ?: emptyList()

            // Controllers without an item are skipped. Every remaining item gets points from
            // getDrawRect01 using the bitmap's size, and type-specific fields are set only for
            // PngItem, SvgItem and TextControllerItem.
            val stickerItems = mItems.mapNotNull { it.item }.map {
                StickersAction.StickerItem().apply {
                    points = it.getDrawRect01(bitmap.width, bitmap.height)
                    if (it is PngItem) {
                        type = StickersAction.StickerItem.Type.png
                        name = it.name
                        initRect = it.imageRect
                        rotation = it.rotation
                        pngItemSize = it.pngItemSize

                    } else if (it is SvgItem) {
                        type = StickersAction.StickerItem.Type.svg
                        name = it.name
                        color = it.color
                        initRect = it.imageRect
                        rotation = it.rotation
                        pngItemSize = it.pngItemSize

                    } else if (it is TextControllerItem) {
                        type = StickersAction.StickerItem.Type.text
                        color = it.color
                        textModel = it.textModel
                        initRect = it.imageRect
                    }
                }
            }


            if (areaThumb != null) {
                // The crop rectangle is mapped through the inverse of the image matrix to move it
                // from screen space into image space. For example, with a uniform 2x image scale,
                // a 400x200 screen rectangle becomes 200x100.
                val matrix = Matrix(baseView.imageView?.imageMatrix)

                val act = BorderAction(context, stickerItems, RectF(areaThumb).apply {
                    matrix.invert().mapRect(this)
                }, bitmap, baseView.imageView?.drawable?.let {
                    PointF(it.intrinsicWidth.toFloat(), it.intrinsicHeight.toFloat())
                })




                val cropBitmap = act.apply(
                        activity.getBitmap()
                )


                // The undo copy is saved before the action is added to history.
                try {
                    act.originalUri = Utils.saveBitmapForUndo(cropBitmap, context)
                } catch (e: Throwable) {
                    // The dialog is posted to the main looper so it is shown on the UI thread
                    // whatever thread onApply runs on; the bitmap and history stay unchanged.
                    Handler(Looper.getMainLooper()).post {
                        activity.showNoSpaceDialog(false, null, e)
                    }
                    inProgress = false
                    return
                }
                activity.history.addAction(act)



                activity.bitmap = cropBitmap
                GoogleAnalyticsUtils.getInstance(activity)
                        .trackScreen("android.camly.ui.edit.Border.Apply")





                baseView.onCancel()
            }
        } catch (e: OutOfMemoryError) {
            inProgress = false
            ImageLoader.getInstance().clearMemoryCache()
            SvgHash.getInstance().map.clear()
            System.gc()
        } catch (e: Throwable) {
            e.printStackTrace()
            inProgress = false
            ImageLoader.getInstance().clearMemoryCache()
            SvgHash.getInstance().map.clear()
            System.gc()
        }

        // This line is reached after a normal finish, when areaThumb is null, and after either
        // catch.
        inProgress = false
    }
}
