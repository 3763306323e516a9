/*
 * Keeps a single RadialGradient together with the six arguments that built it. It returns the same
 * instance while a call repeats those arguments exactly and builds and stores a new one otherwise.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.RadialGradient
import android.graphics.Shader

class RadialGradientCache {
    var pointX: Float = 0.0f
    var pointY: Float = 0.0f
    var radiusExternal: Float = 0.0f
    var radiusInner: Float = 0.0f
    var colorInner: Int = 0
    var colorExternal: Int = 0
    var radialGradient: RadialGradient? = null

    fun get(
            pointX: Float = 0.0f,
            pointY: Float = 0.0f,
            radiusExternal: Float = 0.0f,
            radiusInner: Float = 0.0f,
            colorInner: Int = 0,
            colorExternal: Int = 0): RadialGradient {
        // The fields start at zero and the gradient at null, so the first call always builds one,
        // even when every argument is left at its default.
        if(     this.pointX == pointX &&
                this.pointY == pointY &&
                this.radiusExternal == radiusExternal &&
                this.radiusInner == radiusInner &&
                this.colorInner == colorInner &&
                this.colorExternal == colorExternal) {
            if(radialGradient != null) {
                return radialGradient!!
            }
        }

        // The colour stops are radiusInner / radiusExternal and 1. With 20 and 100 the inner
        // colour fills the first 0.2 of the radius and then blends to the outer colour at the
        // edge, and CLAMP keeps the outer colour beyond that edge.
        radialGradient = RadialGradient(pointX, pointY, radiusExternal, intArrayOf(colorInner, colorExternal), floatArrayOf(radiusInner / radiusExternal, 1f), Shader.TileMode.CLAMP)
        this.pointX = pointX
        this.pointY = pointY
        this.radiusExternal = radiusExternal
        this.radiusInner = radiusInner
        this.colorInner = colorInner
        this.colorExternal = colorExternal
        return radialGradient!!
    }
}
