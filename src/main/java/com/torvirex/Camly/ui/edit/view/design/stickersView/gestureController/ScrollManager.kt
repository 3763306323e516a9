/*
 * Converts a drag on the image editor into a sticker shift in image coordinates, snapping the
 * sticker's center and edges onto nearby guide lines. Guide lines come from other stickers'
 * bounds, the bitmap bounds and optional grid sections. Each axis is snapped separately with its
 * own StateKeeper, and the shift falls back to the plain mapped distance when no snap applies.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

import android.graphics.PointF
import android.view.MotionEvent
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.utils.Utils
import kotlin.math.abs

class ScrollManager : AbstractManager() {

    /**
     * Separate keepers let the sticker stay snapped on one axis while moving freely on the other.
     */
    var stateKeeperX = StateKeeper()
    var stateKeeperY = StateKeeper()

    fun clearStateKeeper() {
        stateKeeperX.state = StateKeeper.STATE_NONE
        stateKeeperX.onMagnetEventPosition = null
        stateKeeperX.magnettedLine = null
        stateKeeperY.state = StateKeeper.STATE_NONE
        stateKeeperY.onMagnetEventPosition = null
        stateKeeperY.magnettedLine = null
    }

    fun onScroll(
        e1: MotionEvent,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Pair<Float, Float> {
        val view = view ?: throw IllegalStateException("view is null")
        val item = item ?: throw IllegalStateException("item is null")
        val inverseMatrix = view.imageMatrix.invert()

        // 16dp expressed in image units, used as the snap distance and as the shift limit below.
        val localMargin = inverseMatrix.mapRadius(Utils.dpToPx(16f, view.context))

        // mapVectors ignores translation, so the scroll distance converts to image units without
        // picking up the view's offset.
        val scalarVector: FloatArray = inverseMatrix.mapVectorsWithResult(distanceX, distanceY)
        var shiftLocalX = scalarVector[0]
        var shiftLocalY = scalarVector[1]

        //point on view
        val pointsOnView =
            inverseMatrix.mapPointsWithResult(e1.x, e1.y, e2.x, e2.y)

        val mergeMovePoint = PointF(pointsOnView[0], pointsOnView[1])
        // Indices 2 and 3 hold e2, the current touch position, which serves as the event point for
        // snapping.
        val mergeStaticPoint = PointF(pointsOnView[2], pointsOnView[3])
        val moveShift = PointF(shiftLocalX, shiftLocalY)

        val externalRect = item.getExternalRect()
        // The center, left and right of the dragged sticker are the candidates that can lock onto
        // a line.
        val movePointsX = listOf(externalRect.centerX(), externalRect.left, externalRect.right)
        val movePointsY = listOf(externalRect.centerY(), externalRect.top, externalRect.bottom)


        if (view is BorderImageView && isMagnetEnable) {

            val bitmapRect = bitmapRect
            val otherItems =
                view.stickerController.controllers.map {
                    it.item
                }.filter {
                    it != item
                }.filterNotNull()
                    .map {
                        it.getExternalRect()
                    }.toMutableList()

            // The bitmap's own bounds also serve as snap targets.
            otherItems.add(bitmapRect)

            val pointsX = mutableListOf<Float>()
            val pointsY = mutableListOf<Float>()

            otherItems.forEach {
                pointsX.addAll(
                    listOf(it.centerX(), it.left, it.right)

                )
                pointsY.addAll(
                    listOf(it.centerY(), it.top, it.bottom)

                )

            }


            if (view.greedViewPainter != null) {
                view.greedViewPainter?.getSectionsCount()?.let {


                    // Each section boundary becomes a line; with a 300-wide bitmap and 3 sections,
                    // x lines are added at left+100, left+200 and left+300.
                    for (i in 1..it) {



                        pointsX.add(
                            (bitmapRect.left + ((i * bitmapRect.width()) / it))!!
                        )

                        pointsY.add(
                            (bitmapRect.top + ((i * bitmapRect.height()) / it))
                        )

                    }
                }
            }


            if (isMagnetEnableForX) {
                shiftLocalX = mergeToLine(
                    movePointsX,
                    pointsX,
                    moveShift.x,
                    mergeStaticPoint.x,
                    stateKeeperX,
                    localMargin
                ) ?: moveShift.x


                // Caps the shift at 1 + localMargin while keeping its sign; with a margin of 10, a
                // shift of -30 becomes -11.
                if (abs(shiftLocalX) > abs((1 + localMargin))) {
                    shiftLocalX *= abs(1 + localMargin) / abs(shiftLocalX)
                }
                // When one finger of a multi-touch gesture lifts, the shift on this axis becomes 0
                // for that event.
                if ((e2.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
                    shiftLocalX *= 0f
            }
            if (isMagnetEnableForY) {
                shiftLocalY = mergeToLine(
                    movePointsY,
                    pointsY,
                    moveShift.y,
                    mergeStaticPoint.y,
                    stateKeeperY,
                    localMargin
                ) ?: moveShift.y
                if (abs(shiftLocalY) > abs(1 + localMargin)) {
                    shiftLocalY *= abs(1 + localMargin) / abs(shiftLocalY)
                }

                if ((e2.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP)
                    shiftLocalY *= 0f
            }


        }
        // Returned values are in image coordinates, not view pixels.
        return shiftLocalX to shiftLocalY
    }

}
