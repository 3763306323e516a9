/*
 * Snaps a crop rectangle onto the nearest preset aspect ratio when it is already within 0.03 of
 * it, and returns that ratio's label. The rectangle is changed in place. A side handle moves only
 * its own edge. A corner handle moves its two edges so the opposite corner stays fixed. Both value
 * and label arrays share one index order, so a ratio found in one array maps to its label in the
 * other.
 */
package org.telegram.ui.Components.Crop

import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller.UtilsVector
import kotlin.math.abs

class ClosestAspectRatio{
    /**
     * Each ratio is width divided by height and pairs with the label at the same index in
     * aspectsTitles.
     */
    val aspectsValues = floatArrayOf(
        1f,
        3f / 4f,
        4f / 3f,
        16f / 9f,
        9f / 16f,
        4f / 5f,
        5f / 4f,
        2f / 3f,
        3f / 2f
    )
    val aspectsTitles = arrayOf(
        "1:1",
        "3:4",
        "4:3",
        "16:9",
        "9:16",
        "4:5",
        "5:4",
        "2:3",
        "3:2"
    )
    /**
     * The threshold is an absolute difference of ratios, not a relative one.
     */
    val aspectsTreasHold = 0.03f


    fun srcRectCreator(srcRect: RectF?, type: CropAreaView.Control?): String?{
        if(type == null || srcRect == null) return null


        // The ratio is width over height, so a rect 100 wide and 76 tall gives about 1.316.
        val curAspect = srcRect.width() / srcRect.height()
        // sortedBy is stable, so on a tie the ratio listed earlier wins.
        val aspectsByCurs = aspectsValues.sortedBy {
            abs(it - curAspect)
        }

        val closestAspect = aspectsByCurs.first()

        val diff = abs(closestAspect - curAspect)
        // Beyond the threshold the rect is left untouched and null is returned.
        if(diff > aspectsTreasHold) return null

        // This is the target height minus the current height, so for 100x76 snapping to 4:3 it is
        // 75 - 76 = -1.
        val diffAspect = srcRect.width() / closestAspect - srcRect.height()
        // This is the target width minus the current width, so for 100x76 at 4:3 it is about
        // 101.33 - 100 = 1.33.
        val diffAspectWidth= srcRect.height() * closestAspect- srcRect.width()

        // corner drags snap the rect size onto the diagonal of the closest aspect
        val nearestPointToDiag = UtilsVector.normalToLineFromPoint(0.0, 0.0, closestAspect.toDouble(),1.0, srcRect.width().toDouble(), srcRect.height().toDouble())

        // The first two returned values stand for the target width and height, and the differences
        // are how far each edge must move.
        val topLeftOffsetX = (nearestPointToDiag[0] - srcRect.width()).toFloat()
        val topLeftOffsetY = (nearestPointToDiag[1] - srcRect.height()).toFloat()

        when(type){
            CropAreaView.Control.TOP_LEFT -> {
                srcRect.left += -topLeftOffsetX
                srcRect.top += -topLeftOffsetY
            }
            CropAreaView.Control.TOP_RIGHT -> {
                srcRect.right += topLeftOffsetX
                srcRect.top += -topLeftOffsetY
            }
            CropAreaView.Control.BOTTOM_LEFT -> {
                srcRect.left += -topLeftOffsetX
                srcRect.bottom += topLeftOffsetY
            }
            CropAreaView.Control.BOTTOM_RIGHT -> {
                srcRect.right += topLeftOffsetX
                srcRect.bottom += topLeftOffsetY
            }
            // A TOP move of +1 turns height 76 into 75. BOTTOM uses the opposite sign to get the
            // same height.
            CropAreaView.Control.TOP -> srcRect.top += -diffAspect
            CropAreaView.Control.LEFT -> srcRect.left += -diffAspectWidth
            CropAreaView.Control.BOTTOM -> srcRect.bottom += diffAspect
            CropAreaView.Control.RIGHT -> srcRect.right += diffAspectWidth
            else -> {}
        }

        // closestAspect is taken from aspectsValues itself, so the exact float match always finds
        // its index.
        return aspectsTitles[aspectsValues.toList().indexOf(closestAspect)]

    }
}
