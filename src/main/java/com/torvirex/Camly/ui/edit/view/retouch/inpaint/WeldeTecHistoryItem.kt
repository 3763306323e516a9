/*
 * A holder with no behavior that groups a replaceable nullable path, two matrices, a force value,
 * a dot list, a bitmap size and a flag.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.Point

class WeldeTecHistoryItem(
        var path: Path?,
        val matrixAreaOrigin: Matrix, val matrixAreaStamp: Matrix,
        val force: Double, val pathDots: ArrayList<StampImageView.CircleItem>, val bitmapSize: Point, val isHealApplay: Boolean)
