/*
 * Replays recorded healing strokes onto a bitmap. Each serialized item was captured against its
 * own bitmap size. applyWithOOM rescales the item's area matrices to the current bitmap, then
 * passes them to HealingApplayer. Each result feeds into the next item, so strokes land in
 * recorded order and the input bitmap is left untouched.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.WeldeTecHistory
import com.weldetec.HealingApplayer

class HealingAction : BaseAction {

    private var weldeTecHistorySerialized: List<WeldeTecHistoryItemSerialized>? = arrayListOf()

    constructor()

    constructor(weldeTecHistory: WeldeTecHistory) {
        weldeTecHistorySerialized = weldeTecHistory.undoItems.map { it.toWeldeTecHistoryItemSerialized() }
    }

    override fun applyWithOOM(bitmap: Bitmap?): Bitmap {
        // A missing or recycled input is reported as OutOfMemoryError, not as a null-pointer
        // failure.
        if (bitmap == null || bitmap.isRecycled) throw OutOfMemoryError("Bitmap copy not created.")

        var bitmapResult = bitmap.copy(Bitmap.Config.ARGB_8888, true)

        weldeTecHistorySerialized?.forEach {
            val matrixFit  = Matrix()
            // FILL scales each axis on its own: an item recorded at 1000×500 and replayed on
            // 2000×1000 gets a scale of 2 on both axes.
            matrixFit.setRectToRect(RectF(0f, 0f, it.bitmapSize.x.toFloat(), it.bitmapSize.y.toFloat()), RectF(0f, 0f, bitmapResult.width.toFloat(), bitmapResult.height.toFloat()), Matrix.ScaleToFit.FILL)

            bitmapResult = HealingApplayer.applay(bitmapResult,
                    it.pathDotsToPath(),
                    it.matrixAreaOrigin.toMatrix().apply { postConcat(matrixFit) },
                    it.matrixAreaStamp.toMatrix().apply { postConcat(matrixFit) },
                    it.force.toFloat(),
                    it.pathDots,
                    it.isHealApplay)
        }

        return bitmapResult
    }

    override fun getProgressWeight() = 1

    override fun toString(): String {
        return "${this.javaClass.simpleName} $weldeTecHistorySerialized"
    }
}
