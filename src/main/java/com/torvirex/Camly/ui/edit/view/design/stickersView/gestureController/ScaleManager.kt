/*
 * Snaps a sticker's pinch-zoom scale to the background bitmap's size when the two are close, with
 * a StateKeeper remembering whether a snap is active. onScale multiplies each gesture factor into
 * that keeper, passes it with the bitmap-to-image size ratios to a mergeToLine call, and uses the
 * raw factor whenever that call yields null; clearStateKeeper returns the keeper to its starting
 * values.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController

import com.torvirex.Camly.ui.edit.view.borders.BorderImageView

class ScaleManager : AbstractManager() {

    /**
     * Half-width of the snap window around 1, so 0.1 accepts ratios from 0.9 to 1.1.
     */
    val touchSlop: Float = 0.1f
    var stateKeeperScale = StateKeeper().apply { tempShift = 1f }

    fun clearStateKeeper() {
        stateKeeperScale.state = StateKeeper.STATE_NONE
        stateKeeperScale.onMagnetEventPosition = null
        stateKeeperScale.magnettedLine = null
        // Running product of scale factors, so 1 is the neutral starting value.
        stateKeeperScale.tempShift = 1f
    }

    override fun mergeToLine(
        movePoint: Float,
        staticPoint: Float,
        shift: Float,
        eventPoint: Float,
        state: StateKeeper,
        touchSlop: Float
    ): Float? {
        val rangeForScale = 1.0f - touchSlop..1.0f + touchSlop
        if (state.state == StateKeeper.STATE_NONE) {
            // A snap starts when the two values differ by at most touchSlop as a ratio, e.g. 1.05
            // / 1.0 = 1.05 lies inside 0.9..1.1.
            val scale = staticPoint / movePoint
            //если попадает в рейндж, то это магнит, иначе запускаем логику обычного скейла
            if (rangeForScale.contains(scale)) {
                state.state = StateKeeper.STATE_MAGNETED
                state.onMagnetEventPosition = eventPoint
                state.magnettedLine = staticPoint
                state.tempShift = eventPoint
                return scale
            }
        } else if (state.state == StateKeeper.STATE_MAGNETED) {

            var newScale = eventPoint / state.onMagnetEventPosition!!


            if (rangeForScale.contains(newScale)) {
                // While snapped, a factor of 1 holds the size still.
                return 1f
            } else {

                state.state = StateKeeper.STATE_NONE
                if (newScale > 1)
                    // Released growth gets an extra push: at slop 0.1 a ratio of 1.2 becomes 1.2 ×
                    // 1.05 = 1.26.
                    newScale *= 1f + (touchSlop / 2)

                return newScale

            }

        }
        return null
    }

    fun onScale(scale: Float): Float {
        val view = view ?: throw IllegalStateException("view is null")
        val item = item ?: throw IllegalStateException("item is null")
        var resultScale = scale

        if (view is BorderImageView
            && isMagnetEnable
            && isMagnetEnableForScale
        ) {
            val bitmapRect = bitmapRect

            val resultRectW = 1f * bitmapRect.width() / item.imageRect.width()
            val resultRectH = 1f * bitmapRect.height() / item.imageRect.height()

            val resultRectPoints = listOf(resultRectW, resultRectH)
            val pointsList = listOf(
                item.matrix.mapRadius(1f)

            )

            stateKeeperScale.tempShift *= scale
            val s = mergeToLine(
                pointsList,
                resultRectPoints,
                scale,
                stateKeeperScale.tempShift,
                stateKeeperScale,
                touchSlop
            )
            resultScale = s ?: scale

        }

        if (resultScale == Float.NaN)
            return scale

        return resultScale
    }
}
