/*
 * Holds one healing step as plain values and rebuilds its mask path from the recorded circles.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions

import android.graphics.Path
import android.graphics.Point
import android.os.Build
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.StampImageView

data class WeldeTecHistoryItemSerialized(
        val pathDots: ArrayList<StampImageView.CircleItem>,
        val matrixAreaOrigin: FloatArray,
        val matrixAreaStamp: FloatArray,
        val force: Double,
        val bitmapSize: Point,
        val isHealApplay: Boolean
) {
    fun pathDotsToPath(): Path {
        val result = Path()
        pathDots?.forEach { pathDot ->

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val path = Path().apply { addCircle(pathDot.x, pathDot.y, pathDot.radius, Path.Direction.CW) }
                // On KitKat and newer, an add circle is unioned and any other circle is cut from
                // the shape built so far, so the order of the dots changes the result.
                result.op(path, if (pathDot.isAdd) Path.Op.UNION else Path.Op.DIFFERENCE)
            } else {
                // Older versions only append circles, marking removal circles by drawing them
                // counter-clockwise instead of subtracting them.
                result.addCircle(pathDot.x, pathDot.y, pathDot.radius, if (pathDot.isAdd) Path.Direction.CW else Path.Direction.CCW)
            }

        }

        return result
    }


}
