/*
 * Holds one stroke layer: segment coordinates, a radius, inpainting settings and copy rectangles.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

data class InpaintLayer(
        val lines: MutableList<Float> = mutableListOf(),
        var radius: Float = 0f,
        var params: InpaintParams = InpaintParams(),
        var copyRects: MutableList<CopyRect> = mutableListOf()
)
