/*
 * Builds per-channel tone curves that tint the image toward one of two colours, chosen by which
 * side of 0.5 the slider is on. The tint grows stronger the farther the slider is from 0.5.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Color
import android.graphics.PointF

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter

/**
 * Описание
 * Даем пользователю ярко розовый или зеленый тон
 */
class FilterTintPresenter {

    private val positiveColor = Color.parseColor("#550055")
    private val negativeColor = Color.parseColor("#005500")

    /**
     * The curve is the identity except at its midpoint, which is lifted to 0.5 +
     * 0.5*maxTarget*|2p-1|. p=0.5 keeps it at 0.5, giving no tint, while p=1 with maxTarget 1
     * raises it to 1.0.
     */
    fun createPoints(maxTarget: Double, percentage: Float): Array<PointF?> {
        val centerPoint = PointF(0.5f, (0.5 + (0.5 * maxTarget *  Math.abs((percentage - 0.5)*2))).toFloat())
        return arrayOf(PointF(0.0f, 0.0f), PointF(0.25f, 0.25f), centerPoint, PointF(0.75f, 0.75f), PointF(1.0f, 1.0f))
    }

    fun createPointsRed(color: Int, percentage: Float): Array<PointF?> {
        return createPoints(Color.red(color).toDouble() * 1.0/255.0, percentage)
    }

    fun createPointsGreed(color: Int, percentage: Float): Array<PointF?> {
        return createPoints(Color.green(color).toDouble() * 1.0/255.0, percentage)
    }

    fun createPointsBlue(color: Int, percentage: Float): Array<PointF?> {
        return createPoints(Color.blue(color).toDouble() * 1.0/255.0, percentage)
    }

    val filter = GPUImageToneCurveFilter()

    fun update(percentage: Float) {
        val color = when {
            percentage > 0.5f -> positiveColor
            else -> negativeColor
        }

        // The red curve is built from the colour's blue component, and the blue curve from its red
        // component.
        filter.setRedControlPoints(createPointsBlue(color, percentage))
        filter.setGreenControlPoints(createPointsGreed(color, percentage))
        filter.setBlueControlPoints(createPointsRed(color, percentage)) // эт не ошибка
    }
}
