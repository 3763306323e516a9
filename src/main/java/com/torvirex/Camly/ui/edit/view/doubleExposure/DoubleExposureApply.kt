/*
 * Applies the double exposure edit and records it for undo. onApply snapshots every sticker
 * controller into a StickerItem and takes the crop rect, or the whole background mapped to view
 * coordinates. It maps that rect back through the inverted image matrix, builds a
 * DoubleExposureAction and runs it on the activity bitmap. It then saves the result, adds the
 * action to history, swaps in the new bitmap and closes the view. The inProgress flag stops a
 * second apply from starting while one is running, and getPrivateField is a standalone reflection
 * helper.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure

import android.content.Context
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.DoubleExposureAction
import com.torvirex.Camly.ui.edit.actions_history.actions.StickersAction
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItemWithMask
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Utils
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * Construction fails unless the fragment's context is an EditActivity, because of the cast on
 * activity.
 */
class DoubleExposureApply(val baseView: DoubleExposureViewFragment) {
    val context: Context? = baseView.context
    var activity: EditActivity = context as EditActivity
    /**
     * Every exit path from onApply clears this flag, or later taps would be ignored forever.
     */
    var inProgress = false

    fun onApply() {

        if (inProgress)
            return
        inProgress = true

        try {
            val controllers = ArrayList<StickersAction.StickerItem>()
            // The flag must be cleared here because this return skips the reset at the end of
            // onApply.
            val background = baseView.imageView?.backgroundController?.bgBitmap ?: run {
                inProgress = false
                return
            }
            // In the fallback, a 1000x800 bitmap under an image matrix scaled by 0.5 gives the
            // rect (0,0,500,400).
            val rect = baseView.cropPresenter?.photoCropView?.cropView?.areaView?.actualRectCopy ?:
            RectF(0f, 0f, background.width.toFloat(), background.height.toFloat()).also { baseView.imageView?.imageMatrix?.mapRect(it) }

            // A null controller list is treated as empty, and controllers whose item is null are
            // skipped.
            baseView.imageView?.stickerController?.controllers?.let { it }.orEmpty().forEach { controller ->
                val controllerItem = controller.item
                if (controllerItem != null) {
                    val controllerRect = controllerItem.getDrawRect01(background.width, background.height)
                    val item = StickersAction.StickerItem().apply {
                        points = controllerRect
                        xfermodeString = controllerItem.xfermodeString
                        this.alpha = controllerItem.alpha
                    }
                    // Branches are tested in order, so an item matching PngItemWithMask never
                    // reaches the PngItem branch. Items matching no branch are still added, with
                    // only points, xfermode and alpha set.
                    when (controllerItem) {
                        is PngItemWithMask -> {
                            item.type = StickersAction.StickerItem.Type.pngWithMask
                            item.name = controllerItem.name
                            item.initRect = controllerItem.imageRect
                            item.rotation = controllerItem.rotation
                            item.pngItemSize = controllerItem.pngItemSize
                            // If saving the mask throws, the outer catch aborts the whole apply.
                            item.maskUrl = Utils.saveBitmapForUndo(controllerItem.mask, context)
                        }
                        is PngItem -> {
                            item.type = StickersAction.StickerItem.Type.png
                            item.name = controllerItem.name
                            item.initRect = controllerItem.imageRect
                            item.rotation = controllerItem.rotation
                            item.pngItemSize = controllerItem.pngItemSize
                        }
                        is SvgItem -> {
                            item.type = StickersAction.StickerItem.Type.svg
                            item.name = controllerItem.name
                            item.color = controllerItem.color
                            item.initRect = controllerItem.imageRect
                            item.rotation = controllerItem.rotation
                            item.pngItemSize = controllerItem.pngItemSize
                        }

                        is TextControllerItem -> {
                            item.type = StickersAction.StickerItem.Type.text
                            item.color = controllerItem.color
                            item.textModel = controllerItem.textModel
                            item.initRect = controllerItem.imageRect
                        }

                    }
                    controllers.add(item)
                }
            }

            // With no crop rect, the whole background bitmap is used (mapped to view coordinates
            // like the crop rect, so the inverse below maps it back).
            if (rect != null) {
                // This maps the view-space rect back to bitmap coordinates, so the view rect
                // (0,0,500,400) at scale 0.5 becomes (0,0,1000,800).
                val matrix = Matrix(baseView.imageView?.imageMatrix).invert()
                val cropRect = RectF(rect)
                matrix.mapRect(cropRect)

                // initSize is null when the image view has no drawable.
                val initSize = baseView.imageView?.drawable?.let { drawable ->
                    PointF(drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
                }

                val action = DoubleExposureAction(context, controllers, cropRect, background, initSize)
                // activity.bitmap stays unchanged here, because it is replaced only after history
                // is updated.
                val finalBitmap = action.apply(activity.bitmap)
                // The action enters history only after the result is saved; if saving fails,
                // activity.bitmap keeps its old value.
                action.originalUri =
                        try {
                            Utils.saveBitmapForUndo(finalBitmap, context)
                        } catch (e: Throwable) {
                            // The dialog is posted to the main looper, so it is shown on the UI
                            // thread whichever thread called onApply.
                            Handler(Looper.getMainLooper()).post {
                                activity.showNoSpaceDialog(false, null, e)
                            }
                            inProgress = false
                            return
                        }
                activity.history.addAction(action)
                activity.bitmap = finalBitmap
                GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.DoubleExposure.Apply")
                // The view is closed only after a successful apply; on failure it stays open.
                baseView.onCancel()
            }

        } catch (e: OutOfMemoryError) {
            inProgress = false
            ImageLoader.getInstance().clearMemoryCache()
            SvgHash.getInstance().map.clear()
            System.gc()

        } catch (e: Throwable) {
            // Any other failure is printed and gets the same cache cleanup.
            e.printStackTrace()
            inProgress = false
            ImageLoader.getInstance().clearMemoryCache()
            SvgHash.getInstance().map.clear()
            System.gc()

        }
        // This is reached after normal completion or a caught error, while the early returns clear
        // the flag themselves.
        inProgress = false
    }

}

/**
 * getDeclaredField finds only fields declared on the receiver's runtime class, not inherited ones.
 * A null receiver, a missing field or an access failure all return null, and so does a field whose
 * value is null, so callers cannot tell these cases apart.
 */
fun Any?.getPrivateField(fieldName: String): Any? {
    var result: Any? = null
    try {
        val field = this?.javaClass?.getDeclaredField(fieldName)
        field?.isAccessible = true
        result = field?.get(this)
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return result
}
